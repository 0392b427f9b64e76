/*
 * Drives a call offer from the dispatch server through the main activity and checks each way it
 * can end. The @Before method grants location permission, registers and links the device, and
 * fixes the taxi's position. Each test then has `dispatch` send an offer and waits, through
 * `offer`, for the screen whose arguments carry that call's id. From there it taps the screen's
 * buttons and checks three things: the packets the app sends back, the accepted call kept on the
 * activity, and what survives a restart. `MainActivity.last_known_location` is set before any
 * offer, so the distance in an answer is measured from that fixed point.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import lanvorix.taxi.app.fragments.IncomingRouteOverviewFragment;
import objects.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Dispatch;

/** A call offer from the dispatch stand-in, answered and served. */
@RunWith(AppTestRunner.class)
public class CallTest extends AppTestSupport {

	MainActivity activity;

	@Before
	public void registerAndConnect() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = registeredAndLinked();
		// Fixed taxi position. The offered call at 37.9908, 23.7383 is about 0.78 km north and
		// 0.95 km east of it, so about 1.2 km away, which the accept test checks in the answer's
		// km field.
		MainActivity.last_known_location = at(37.9838, 23.7275);
	}

	/** The screen of the offered call, once it shows. */
	IncomingRouteOverviewFragment offer(String text, boolean claims) throws Exception {
		// The returned id names this offer only. The wait below matches on it, so a screen left
		// over from an earlier offer is not taken for this one.
		int call = dispatch.offer(37.9908, 23.7383, text, claims, 0);
		waitFor(() -> activity.findViewById(R.id.incomingInfoTextView) != null
				&& activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer).getArguments().getInt("callId") == call);
		return (IncomingRouteOverviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
	}

	/** Shows the offer's screen again, in place of the first, with a countdown of the given seconds. */
	IncomingRouteOverviewFragment withCountdown(IncomingRouteOverviewFragment offered, int seconds) throws Exception {
		// The first screen is closed before the copy is shown, so only one offer screen holds the
		// container.
		activity.dismissFragment(offered);
		// The copied arguments keep the same call id and text, so the only difference on the new
		// screen is the added autoclosetimer.
		Bundle args = new Bundle(offered.getArguments());
		args.putInt("autoclosetimer", seconds);
		IncomingRouteOverviewFragment again = new IncomingRouteOverviewFragment();
		again.setArguments(args);
		activity.showFragment(again);
		waitFor(() -> activity.findViewById(R.id.incomingrevisionClockTextView) != null);
		return again;
	}

	@Test
	public void anAcceptedClaimIsAnsweredServedAndKept() throws Exception {
		offer("Road:Patision 10    Name:Maria", true);
		// The offer text's labelled fields are split apart and shown in upper case: "Road:Patision
		// 10" becomes PATISION 10 and "Name:Maria" becomes MARIA.
		assertEquals("PATISION 10", ((TextView) activity.findViewById(R.id.incomingInfoTextView)).getText().toString());
		assertEquals("MARIA", ((TextView) activity.findViewById(R.id.incomingNameTextView)).getText().toString());

		tap(activity, R.id.incomingrouteButton2);
		// Accepting with the second button must yield a 0x10 packet whose answer is 2, with the
		// distance and the call's own latitude.
		Dispatch.Packet answer = dispatch.await(p -> p.cmd == 0x10);
		assertEquals(2, answer.get("answer"));
		assertEquals(1.2, (Double) answer.get("km"), 0.1);
		assertEquals(37.9908, (Double) answer.get("callLat"), 1e-4);

		// Acceptance is complete only when both hold: the call is recorded on the activity and the
		// offer screen has gone.
		waitFor(() -> activity.latest_accepted_call != null && activity.findViewById(R.id.incomingInfoTextView) == null);
		assertEquals(10, activity.latest_accepted_call.claimedMinutes);
		// A 10-minute claim counts down from 10:00, so a text starting with 9:5 shows the count
		// has begun.
		waitFor(() -> ((TextView) activity.findViewById(R.id.callCountDown)).getText().toString().startsWith("9:5"));

		// the last call survives a restart and can be shown again
		int callId = MainActivity.papagalos.pack.CallID;
		MainActivity again = start();
		assertEquals(callId, MainActivity.papagalos.pack.CallID);
		assertEquals(37.9908, MainActivity.papagalos.pack.Y, 1e-4);
		// The restarted activity must rebuild the offer screen from the saved pack alone, with the
		// same text.
		again.showLastCall(null);
		waitFor(() -> again.findViewById(R.id.incomingInfoTextView) != null);
		assertEquals("PATISION 10", ((TextView) again.findViewById(R.id.incomingInfoTextView)).getText().toString());
	}

	@Test
	public void aDeclineAndATimeoutAreAnswered() throws Exception {
		offer("Road:Stadiou 5", false);
		tap(activity, R.id.incomingrouteOverviewCancelButton);
		// The await filters on answer 0 as well as the command, so only the decline's packet
		// matches. The activity keeps no accepted call afterwards.
		assertEquals(0, dispatch.await(p -> p.cmd == 0x11 && (Integer) p.get("answer") == 0).get("answer"));
		assertNull(activity.latest_accepted_call);

		IncomingRouteOverviewFragment screen = offer("Road:Stadiou 7", false);
		int callId = screen.getArguments().getInt("callId");
		// A 2-second countdown on the second offer. When it runs out, a 0x11 packet with answer 5
		// must go out for exactly that call id, and the clock must end at 0.
		withCountdown(screen, 2);
		// The clock view is taken from the new screen before waiting, so the later check reads the
		// screen that counted down.
		TextView clock = (TextView) activity.findViewById(R.id.incomingrevisionClockTextView);

		Dispatch.Packet timeout = dispatch.await(p -> p.cmd == 0x11 && (Integer) p.get("call") == callId);
		assertEquals(5, timeout.get("answer"));
		waitFor(() -> "0".equals(clock.getText().toString()));

		// a call screen closed before its countdown ends answers no more
		IncomingRouteOverviewFragment closed = offer("Road:Stadiou 9", false);
		int closedId = closed.getArguments().getInt("callId");
		// The screen is closed while its 1-second countdown is still running.
		activity.dismissFragment(withCountdown(closed, 1));
		shadowOf(Looper.getMainLooper()).idle();
		// 2.5 s is well past the 1-second countdown, so a timeout answer would have been sent by
		// now had the countdown kept going after the close.
		Thread.sleep(2500);
		assertTrue(dispatch.received().stream().noneMatch(p -> p.cmd == 0x11 && (Integer) p.get("call") == closedId));
	}

	@Test
	public void aPickUpIsSentAndConfirmed() throws Exception {
		offer("Road:Akadimias 1", false);
		// The first button accepts without a claim. Its recorded call id is then matched against
		// the pick-up packet.
		tap(activity, R.id.incomingrouteButton1);
		waitFor(() -> activity.latest_accepted_call != null);
		int callId = activity.latest_accepted_call.callId;

		tap(activity, R.id.actionsButton);
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects item 1 of the actions dialog to be the pick-up.
		shadowOf(actions).clickOnItem(1);
		Dispatch.Packet pickUp = dispatch.await(p -> "picked up".equals(p.get("event")));
		assertEquals(callId, pickUp.get("call"));
		// After the pick-up the accepted call is cleared and a message mentioning the pick-up is
		// shown.
		assertNull(activity.latest_accepted_call);
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null
				&& ((TextView) activity.findViewById(R.id.messageFrgMessageTextView)).getText().toString().contains("picked up"));
	}

	/** A GPS fix at the place, a while after the last one; returns the activity it started, if any. */
	Intent fixAt(double lat, double lon) {
		// Moves the main looper's clock 2 s ahead, then stamps the fix with the current elapsed
		// time. Each fix is therefore 2 s newer than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location fix = at(lat, lon);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		simulateFix(activity, fix);
		shadowOf(Looper.getMainLooper()).idle();
		// This is the next activity the app started after the fix, or null if it started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theAppComesToTheFrontOnceNearTheCustomer() throws Exception {
		offer("Road:Akadimias 1", false);
		tap(activity, R.id.incomingrouteButton1);
		waitFor(() -> activity.latest_accepted_call != null);
		// 37.9912 is about 45 m north of the call. With auto-bring-to-front still off, even this
		// near fix starts nothing.
		assertNull(fixAt(37.9912, 23.7383));
		Settings.get_instance().setAutoBringToFront(true);
		// Once the setting is on, a fix back at the starting point, about 1.2 km away, still
		// starts nothing.
		assertNull(fixAt(37.9838, 23.7275));
		// The next near fix brings MainActivity forward with FLAG_ACTIVITY_REORDER_TO_FRONT.
		Intent front = fixAt(37.9912, 23.7383);
		assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		// A further near fix starts nothing, so it happens once per approach.
		assertNull(fixAt(37.9911, 23.7383));
	}
}
