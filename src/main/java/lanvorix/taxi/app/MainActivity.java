/*
 * Runs the main taxi screen. onCreate opens the database; without active device credentials it
 * shows the device setup screen, otherwise continueOnCreate loads the settings, starts the
 * dispatch link (NaviTaxi) with DispatchListener and starts positioning. Each location from the
 * GPS or the emulator goes through locationListener to the map, route guidance, the bring-to-front
 * check and the GPS logger. Packets arriving on the link become call offers, messages, stand and
 * pharmacy lists or colleague markers, each shown over the map through showFragment, which posts
 * to the UI thread. An accepted offer is stored as the last call, can start a claim countdown and
 * can ask for a route, either from the directions service or through an external navigation app.
 */
package lanvorix.taxi.app;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.RouteResponse;

import gr.lanvorix.map.MapUtils;
import gr.lanvorix.map.MapView;
import gr.lanvorix.map.Preferences;
import gr.lanvorix.map.Storage;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanvorix.taxi.app.comms.GPSEmul;
import lanvorix.taxi.app.comms.GPSLogger;
import lanvorix.taxi.app.comms.NaviTaxi;
import lanvorix.taxi.app.comms.NaviTaxiListenerBase;
import lanvorix.taxi.app.comms.packages.BasePack;
import lanvorix.taxi.app.comms.packages.IPackage;
import lanvorix.taxi.app.comms.packages.Pack_Nav;
import lanvorix.taxi.app.fragments.AdvPromoFragment;
import lanvorix.taxi.app.fragments.CallStatsFragment;
import lanvorix.taxi.app.fragments.IncomingRouteOverviewFragment;
import lanvorix.taxi.app.fragments.LogInFragment;
import lanvorix.taxi.app.fragments.MessageFragment;
import lanvorix.taxi.app.fragments.MessagesFragment;
import lanvorix.taxi.app.fragments.PharmaciesFragment;
import lanvorix.taxi.app.fragments.RouteOverviewFragment;
import lanvorix.taxi.app.fragments.TaxiStandsFragment;
import lanvorix.taxi.app.fragments.SendMessageFragment;
import lanvorix.taxi.app.fragments.SetDeviceFragment;
import asynctasks.TaxiStandsRequest;
import gr.lanvorix.map.MTrack;
import gr.lanvorix.map.MTrackPoint;
import lanvorix.taxi.app.fragments.AutomaticBrightness;
import lanvorix.taxi.app.fragments.IterenaryFragment;
import lanvorix.taxi.app.fragments.ListSettingsFragment;
import lanvorix.taxi.app.fragments.SearchDialogFragment;
import objects.TrafficStatistics;
import widgets.Battery;
import objects.CountDown;
import objects.Friendly;
import objects.TaxiStand;
import objects.Settings;
import objects.StatsCall;
import objects.TaxiMessage;
import routing.ExternalGPSRouteProviders;
import routing.RouteUtils;
import sounds.SequenceMediaPlayer;
import sounds.SoundManager;
import sounds.Sounds;
import tmc.TMC;
import widgets.UnreadMessagesImageView;

/**
 * The start of the app and its main screen. It opens the database, registers the device on the
 * first run and hosts every other screen as a fragment in fragmentsContainer.
 */
public class MainActivity extends FragmentActivity implements CountDown.CountDownDelegate,
		UpdateChecker.UpdateCheckerDelegate, OnCustomerImgReceivedListener, onPowerStatusChanged {

	private static final String TAG = "MainActivity";
	/**
	 * Set at the start of onCreate, and read by every static helper here (getDataUsage,
	 * saveMessage, setDeviceBrightness, requestIncomingRoute and others). It is null before the
	 * first onCreate, and after a later onCreate it points to the newest instance.
	 */
	private static MainActivity activity;

	/**
	 * Opened in onCreate before anything reads the credentials; other screens reach it through
	 * getDb_helper and the static helpers.
	 */
	private DataBaseHelper db_helper;
	public DeviceCredentials deviceCredentials;
	public RelativeLayout fragmentsContainer;

	/** The last position fix, from the GPS or the GPS emulator. */
	public static Location last_known_location;
	/** Message ids of the customer-event packets, confirmed when their acks arrive. */
	public short customer_pick_up_id, customer_arrived_id, ok_go_message_id;
	/**
	 * Set by the Demo button and cleared by stopGuidance; demoStep checks it before each step, so
	 * clearing it stops the rescheduling.
	 */
	private boolean demo;

	/** What the map shows. */
	public static OperationMode activeMode = OperationMode.NORMAL_MODE;
	/** The colleagues' markers on the map. */
	public static ArrayList<MTrackPoint> friendlyCars;
	/** Seconds a call offer waits for the driver's answer. */
	private static final int OFFER_TIMEOUT_S = 60;
	/** The last call received, kept in the database (last_call). */
	public static Papagalos papagalos;
	/** The call being served, null when none. */
	public AcceptedCall latest_accepted_call;
	/**
	 * The call offer on screen, kept so that acceptOrDeclineIncomingCall can store it as the last
	 * call; cleared as soon as the offer is answered.
	 */
	private Pack_Nav offer;
	/**
	 * The screen of the pending offer. A newer offer dismisses it first, so this field tracks only
	 * the newest offer screen.
	 */
	private IncomingRouteOverviewFragment offerScreen;
	/**
	 * The claim-time countdown of the accepted call, null when none runs; stopCountDown sets it to
	 * null before stopping it.
	 */
	private CountDown countDown;
	private Bitmap customerImage;
	/** The main screen's map. */
	public MapView _mapview;
	/** Moves the main map's camera. */
	public final CameraHandler cameraHandler = new CameraHandler();

	/** Whether the dispatch link runs; one link serves the app, whichever activity started it. */
	private static boolean linkActive;
	/**
	 * Decides, for each location, whether a GPS packet is sent. startPositioning creates it, and
	 * it must exist before locationListener receives its first location.
	 */
	private GPSLogger gpsLogger;
	private GPSEmul gpsEmul;
	/** The main screen's LEDs, by NaviTaxi's LED number: GPS, TCP, taxi flag, panic. */
	private final int[] leds = { R.id.ledGps, R.id.ledTcp, R.id.ledFlag, R.id.ledPanic };
	/**
	 * Indexed by the state given to setLed; setLed ignores any state outside these four entries.
	 */
	private static final int[] LED_COLORS = { Color.GRAY, Color.rgb(0, 160, 0), Color.rgb(200, 0, 0), Color.rgb(0, 90, 220) };

	/**
	 * The instance that last ran onCreate, which is not always the visible one.
	 */
	public static MainActivity getActivity() {
		return activity;
	}

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static Location getLast_known_location() {
		return last_known_location;
	}

	/** True while the route demo drives; no GPS packets go out then. */
	public boolean inDemo() {
		return demo;
	}

	public DataBaseHelper getDb_helper() {
		return db_helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because getDeviceCredentials below is static and reaches the database through
		// this field.
		activity = this;
		Preferences.init(this, 0);
		db_helper = new DataBaseHelper(this);
		// The database has to be open before getDeviceCredentials reads from it.
		db_helper.openDataBase();

		// Only active credentials count. With none, no language is read and the device setup
		// screen replaces the rest of the start.
		ArrayList<DeviceCredentials> active = getDeviceCredentials(true);
		String language = active.isEmpty() ? null : db_helper.fetchLanguage();
		if (language != null) {
			// the main screen inflates in the language chosen in the settings
			Settings.changeLanguage(language);
		}
		// The layout inflates after the language change so that its strings use that language.
		setContentView(R.layout.main);
		fragmentsContainer = (RelativeLayout) findViewById(R.id.fragmentsContainer);
		_mapview = (MapView) findViewById(R.id.mapView);

		// In this branch nothing past setup runs; the rest of the start happens only when
		// continueOnCreate is called.
		if (active.isEmpty()) {
			SetDeviceFragment setDevice = new SetDeviceFragment();
			setDevice.setOriginated_from_main(true);
			showFragment(setDevice);
		} else {
			continueOnCreate(language);
		}
	}

	/**
	 * The rest of the start, once the device has active credentials: the settings load for them.
	 */
	public void continueOnCreate(String language) {
		// Takes the first active credentials. With none, get(0) throws, so this may only run once
		// the device has been set up.
		deviceCredentials = getDeviceCredentials(true).get(0);
		Settings.Init(deviceCredentials);
		if (language != null) {
			Settings.get_instance().setCurrent_language(language);
		}
		logd(TAG, "started for device " + deviceCredentials.getDeviceID());
		findViewById(R.id.mainControls).setVisibility(View.VISIBLE);
		SoundManager.Init(this, Settings.get_instance().getVolume(), (SeekBar) findViewById(R.id.volumeSeekBar));
		// Restored from the database, so the last call is still there after a restart.
		papagalos = db_helper.restorePapagalos();
		updateUnreadMessages();
		Preferences.setMapType(Settings.get_instance().getMap_type());
		// Location icon 0 selects the position marker; any other value selects the taxi marker.
		_mapview.bMapCurChangeIcon(Settings.get_instance().getLocation_icon() == 0 ? R.drawable.position_icon : R.drawable.taxi_icon);

		// The link is static and outlives activity instances. If an earlier instance started it,
		// it is stopped before Init, so only one link runs and it reports to this instance's
		// listener.
		if (linkActive) {
			NaviTaxi.getInstance().Stop();
		}
		NaviTaxi.getInstance().Init(this, new DispatchListener(), deviceCredentials);
		linkActive = true;
		// Starts only after the link exists, because the first location can already send a GPS
		// packet through NaviTaxi.
		startPositioning();
		TMC.Init();
		new TrafficStatistics();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering.
		registerReceiver(new PowerPercentageReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		updatePromoText();
		AutomaticBrightness.Init(new AutomaticBrightness.AutomaticBrightnessDelegate() {
			@Override
			public void setDeviceBrightness(final int percent) {
				// The delegate can be called off the UI thread, and window attributes may only
				// change on it, so the brightness change is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.setDeviceBrightness(percent);
					}
				});
			}

			@Override
			public Context getContext() {
				return MainActivity.this;
			}

			@Override
			public Location getLocation() {
				return last_known_location;
			}
		});
		// With automatic brightness off, the stored fixed brightness is applied once here.
		AutomaticBrightness.toggleState(Settings.get_instance().isAutoBrightness());
		if (!Settings.get_instance().isAutoBrightness()) {
			setDeviceBrightness(Settings.get_instance().getBrightness());
		}
		// This activity is the checker's delegate; when the checker reports back, delegate methods
		// such as initSip run.
		UpdateChecker updateChecker = new UpdateChecker();
		updateChecker.setDelegate(this);
		updateChecker.start();
	}

	/**
	 * After the update check: registers the SIP account of the settings with Android's SIP API,
	 * on the devices that still have it (it is looked up at run time, as newer Android drops it).
	 */
	@Override
	public void initSip() {
		Settings s = Settings.get_instance();
		// A null or empty server means no SIP account, and nothing is registered.
		if (s.getSIP_Server() == null || s.getSIP_Server().length() == 0) {
			return;
		}
		try {
			Class<?> manager = Class.forName("android.net.sip.SipManager");
			// isApiSupported and newInstance are static, hence the null target; the cast unboxes
			// the Boolean they return.
			if (!(Boolean) manager.getMethod("isApiSupported", Context.class).invoke(null, this)) {
				return;
			}
			Class<?> builder = Class.forName("android.net.sip.SipProfile$Builder");
			// The builder takes the extension as the user name and the server as the domain; the
			// password and port follow, then build.
			Object profile = builder.getConstructor(String.class, String.class).newInstance(s.getSIP_Extension(), s.getSIP_Server());
			builder.getMethod("setPassword", String.class).invoke(profile, s.getSIP_Pass());
			builder.getMethod("setPort", int.class).invoke(profile, s.getSIP_Server_Port());
			Object built = builder.getMethod("build").invoke(profile);
			Object sip = manager.getMethod("newInstance", Context.class).invoke(null, this);
			// open is looked up by the runtime class of the built profile, which is SipProfile.
			manager.getMethod("open", built.getClass()).invoke(sip, built);
		} catch (ClassNotFoundException e) {
			// A device without the SIP classes only logs this; any other reflective failure prints
			// its stack trace, and the start goes on in both cases.
			logd(TAG, "no SIP on this device");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The customer company's logo has been downloaded (or was already). */
	@Override
	public void onCustomerImgReceived(String path) {
		// decodeFile gives null for a missing or unreadable file, and the logo is then hidden.
		customerImage = BitmapFactory.decodeFile(path);
		ImageView logo = (ImageView) findViewById(R.id.customerLogo);
		logo.setImageBitmap(customerImage);
		logo.setVisibility(customerImage != null ? View.VISIBLE : View.GONE);
	}

	/** The customer company's colour, on the main screen's button bar. */
	public void setAppTheme(int color) {
		// Colour 0 is fully transparent and is taken as no company colour, so the bar keeps its
		// layout background.
		if (color != 0) {
			findViewById(R.id.mainButtons).setBackgroundColor(color);
		}
	}

	public static boolean isGoogleMarketApp(Context ctx) {
		// A null installer (for example a sideloaded app) gives false, because equals is called on
		// the literal.
		return "com.android.vending".equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
	}

	public static boolean isMobileDataEnabled(Context ctx) {
		// True for any connected active network, Wi-Fi included; with no active network
		// getActiveNetworkInfo returns null and the result is false.
		NetworkInfo net = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return net != null && net.isConnected();
	}

	/** Opens the call statistics with the call centre's first page. */
	public void showCallStats() {
		// Without a connection nothing opens, and no message says why.
		if (!isMobileDataEnabled(this)) {
			return;
		}
		// The three strings go to the requester as they stand; on success the stats screen gets
		// the request type's abbreviation and the calls.
		new CallStaticsRequestor(new CallStaticsRequestorDelegate() {
			@Override
			public void requrestCompletedSuccessfully(StatsRequestType type, ArrayList<StatsCall> calls) {
				CallStatsFragment stats = new CallStatsFragment();
				Bundle args = new Bundle();
				args.putString("req_type", type.getAbrv());
				args.putParcelableArrayList("calls", calls);
				stats.setArguments(args);
				showFragment(stats);
			}
		}, new String[] { "acr", "20", "-1" }).start();
	}

	/** The promo video of the customer company, once downloaded. */
	private File promoVideo() {
		String adv = Settings.get_instance().getCustomer_Adv();
		// The file name is the part of the Customer_Adv setting after its last slash, in the app
		// cache folder; for example "a/b/clip.mp4" gives clip.mp4. Without a slash, lastIndexOf
		// gives -1 and the whole setting is the name.
		return adv == null || adv.length() == 0 ? null : new File(Storage.getAppSDCacheFolder(), adv.substring(adv.lastIndexOf('/') + 1));
	}

	@Override
	protected void onDestroy() {
		// Only the instance that last ran onCreate stops the shared link, so destroying an older
		// instance leaves the newer one's link running.
		if (activity == this && linkActive) {
			NaviTaxi.getInstance().Stop();
			linkActive = false;
		}
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Position fixes come from the GPS, or from the GPS emulator when the settings enable it and
	 * don't ask for the device's GPS only (raw_gps).
	 */
	private void startPositioning() {
		Settings s = Settings.get_instance();
		// The logger is built from the log angle, distance and interval settings, and a new one is
		// made on each call, including the one after the permission is granted.
		gpsLogger = new GPSLogger(s.getLog_angle(), s.getLog_distance(), s.getLog_interval());
		// The emulator needs no location permission; it gets the same listener as the GPS
		// provider.
		if (s.isGps_emulator_enabled() && !s.isRaw_gps()) {
			gpsEmul = new GPSEmul(s.getGps_emulator_ip(), s.getGps_emulator_port(), locationListener);
		} else if (checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		} else {
			// The answer arrives in onRequestPermissionsResult, which runs this method again once
			// the permission is granted.
			requestPermissions(new String[] { permission.ACCESS_FINE_LOCATION }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial, or an empty result from a cancelled request, leaves positioning off and shows
		// no message.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPositioning();
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Stored before the other steps, so guide, AutomaticBrightness and the rest of the
			// code that reads last_known_location see this location.
			last_known_location = location;
			setLed(NaviTaxi.LED_GPS, NaviTaxi.LED_GREEN);
			_mapview.setPosition(location);
			guide(location);
			bringToFrontNearCustomer(location);
			// Only the locations that the logger's thresholds accept make the link send a GPS
			// packet.
			if (gpsLogger.checkGPS(location)) {
				NaviTaxi.getInstance().SendGPS();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Turning the provider back on does not reset the LED; it turns green again with the
			// next location.
			setLed(NaviTaxi.LED_GPS, NaviTaxi.LED_RED);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * With the setting on, the app comes to the front once per call when the taxi is within the
	 * customer arrival distance of the accepted call's customer.
	 */
	private void bringToFrontNearCustomer(Location here) {
		AcceptedCall call = latest_accepted_call;
		Settings s = Settings.get_instance();
		// A call without customer coordinates never triggers this. broughtToFront is set before
		// the activity is started, so the following locations inside the radius do nothing; for
		// example, an arrival distance of 150 and a taxi 120 away triggers this once per call.
		if (call != null && call.customer != null && !call.broughtToFront && s.isAutoBringToFront()
				&& MapUtils.getDistance(here.getLatitude(), here.getLongitude(), call.customer.latitude,
						call.customer.longitude) <= s.getCustomerArrivalDistance()) {
			call.broughtToFront = true;
			// REORDER_TO_FRONT brings the running instance forward instead of creating a new one.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

	private void setLed(final int led, final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Link events arrive off the UI thread, hence the post. An LED number or a state
				// outside the two arrays is ignored; for example LED 4 changes nothing.
				if (led < leds.length && state >= 0 && state < LED_COLORS.length) {
					findViewById(leds[led]).setBackgroundColor(LED_COLORS[state]);
				}
			}
		});
	}

	/** The dispatch link's events, handed to the main screen on the UI thread. */
	private class DispatchListener extends NaviTaxiListenerBase {
		@Override
		public void _SetLed(int id, int state) {
			setLed(id, state);
		}

		@Override
		public void OnPackSent(IPackage pack, boolean successful, int msgId) {
			// Only the acknowledgement whose message id equals customer_pick_up_id shows a note;
			// the acknowledgements of other packets pass silently.
			if (successful && msgId == customer_pick_up_id) {
				showMessage(getString(R.string.customer_picked_up_sent), 0, 5000, false);
			}
		}

		@Override
		public void OnNewPacket(IPackage pack) {
			// Only navigation packets are handled; any other packet type is dropped.
			if (!(pack instanceof Pack_Nav)) {
				return;
			}
			final Pack_Nav nav = (Pack_Nav) pack;
			int cmd = nav.getCommandType();
			// Both steps of a call offer are handled alike. The link's globals record the call's
			// id, position and text, and the taxi's position when it arrived; X holds longitude
			// and Y latitude.
			if (cmd == BasePack.cm_Msg_CallStep1 || cmd == BasePack.cm_Msg_CallStep2) {
				NaviTaxi taxi = NaviTaxi.getInstance();
				taxi.globals.lastCallCmdID = (byte) cmd;
				taxi.globals.LastCallID = nav.CallID;
				taxi.globals.LastCallX = nav.X;
				taxi.globals.LastCallY = nav.Y;
				taxi.globals.LastCallInfo = RouteUtils.pkgToInfo(nav);
				if (last_known_location != null) {
					taxi.globals.LastVehX = last_known_location.getLongitude();
					taxi.globals.LastVehY = last_known_location.getLatitude();
				}
				// The sound plays at once on the link thread, and the offer screen is posted to
				// the UI thread.
				SoundManager.playSound(Sounds.COUNTDOWN_LONGBEEP);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showIncomingCall(nav);
					}
				});
			} else if (cmd == BasePack.cm_Msg_Base2Dev) {
				// The acknowledgement goes out first. The message then stays until closed (timeout
				// 0) and passes true for store.
				NaviTaxi.getInstance().SendMsgAckPack(nav);
				showMessage(nav.txtMsg, 2, 0, true);
			} else if (cmd == BasePack.cm_Msg_PiatsaInform) {
				// The packet's CallID is formatted into the stand_position text, which closes
				// after 10 s.
				showMessage(getString(R.string.stand_position, nav.CallID), 2, 10000, false);
			} else if (cmd == BasePack.cm_Piatsa_Info) {
				// The text is built from the packet's values and the local stand names, and stays
				// until closed.
				showMessage(standsText(nav.piatsaValues), 2, 0, false);
			} else if (cmd == BasePack.cm_Pharm_Info) {
				PharmaciesFragment f = new PharmaciesFragment();
				Bundle args = new Bundle();
				// The pharmacy list travels to the screen as a JSON string in its arguments.
				args.putString("data", pharmaciesJson(nav.Pharms));
				f.setArguments(args);
				showFragment(f);
			} else if (cmd == BasePack.cm_NAV_ANS_FOR) {
				ArrayList<Friendly> friendlies = new ArrayList<Friendly>();
				// Only the first FORNo entries of FORInfo are read. Y is latitude and X longitude;
				// an occupied car gets mask 1, a free one 0.
				for (int i = 0; i < nav.FORNo; i++) {
					Friendly friend = new Friendly(new Friendly.FriendlyDelegate() {
						@Override
						public Context getContext() {
							return MainActivity.this;
						}
					});
					friend.setId_number(nav.FORInfo[i].VehName);
					friend.setLast_coordinate(new LatLng(nav.FORInfo[i].Y, nav.FORInfo[i].X));
					friend.setOrientation((int) nav.FORInfo[i].Orient);
					friend.setMask((byte) (nav.FORInfo[i].Occuppied ? 1 : 0));
					friendlies.add(friend);
				}
				runOnUiThread(new ShowFriendliesRunnable(friendlies));
			} else if (cmd == BasePack.cm_Msg_CallInform) {
				showMessage(RouteUtils.pkgToInfo(nav), 2, 0, false);
			} else if (cmd == BasePack.cm_Msg_Login) {
				// Answer 1 is a successful login. The flag is set before the button text is
				// refreshed; the two message lines show with icon 0 on success or 1 on failure,
				// for 5 s.
				NaviTaxi.getInstance().globals.LoginOK = nav.Answer == 1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLogInButton();
					}
				});
				showMessage(nav.MsgLines[0] + "\n" + nav.MsgLines[1], nav.Answer == 1 ? 0 : 1, 5000, false);
			}
		}
	}

	/** Arguments of the call screen for a call: where, what, and how it may be answered. */
	private static Bundle callArguments(Pack_Nav call, boolean replay) {
		Bundle args = new Bundle();
		// A replayed last call gets no auto-close timer (0), while a live offer closes after
		// OFFER_TIMEOUT_S, 60 s.
		args.putBoolean("isPapagalos", replay);
		args.putString("incomingInfo", RouteUtils.pkgToInfo(call));
		args.putInt("callId", call.CallID);
		args.putInt("callType", call.AnswerType);
		args.putDouble("X", call.X);
		args.putDouble("Y", call.Y);
		args.putInt("month", call.Month);
		args.putInt("autoclosetimer", replay ? 0 : OFFER_TIMEOUT_S);
		return args;
	}

	private void showIncomingCall(Pack_Nav call) {
		// A newer offer replaces the open one, and offer and offerScreen then refer only to the
		// newest, so an answer applies to it.
		if (offerScreen != null) {
			dismissFragment(offerScreen);
		}
		offer = call;
		offerScreen = new IncomingRouteOverviewFragment();
		offerScreen.setArguments(callArguments(call, false));
		showFragment(offerScreen);
	}

	public MapView getmMap() {
		return _mapview;
	}

	/** Holds off following the taxi after the driver or a screen moved the map. */
	public void setLastManualViewUpdate(long millis) {
		_mapview.setLastManualMove(millis);
	}

	/** Moves a map to a place at a zoom. */
	public class CameraHandler {
		public void updateCameraPosition(Location place, MapView map, int zoom, Object unusedA, Object unusedB) {
			// The time is recorded before the camera moves, so following the taxi does not pull
			// the view straight back.
			setLastManualViewUpdate(System.currentTimeMillis());
			map.setZoom(zoom);
			map.setCenter(place.getLatitude(), place.getLongitude());
		}
	}

	/** The customer company's logo, once downloaded. */
	public Bitmap getCustomerImageBitmap() {
		return customerImage;
	}

	/**
	 * The answer to a stand request: with all stands asked for, the number of taxis at each stand
	 * in the order of their ids; otherwise the ids of the stands meant. Names come from PIATSES.INI.
	 */
	private String standsText(short[] values) {
		// Maps each stand id to its name. The id is column 1 without its first two characters,
		// parsed as an integer (for example "AB7" gives 7), and the name is column 0. A
		// non-numeric remainder throws NumberFormatException.
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		Cursor c = db_helper.fetchTaxiStands();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names.put(Integer.valueOf(c.getString(1).substring(2)), c.getString(0));
		}
		c.close();
		List<Integer> ids = new ArrayList<Integer>(names.keySet());
		// The ids are sorted so that the i-th count belongs to the i-th smallest id.
		Collections.sort(ids);
		boolean counts = NaviTaxi.getInstance().getLastPiatsaRequest();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// For example, ids {3, 7} and counts {2, 5, 1} give "name3: 2", "name7: 5" and "3: 1";
			// a count without a known stand is labelled with its position counted from 1.
			if (counts) {
				String name = i < ids.size() ? names.get(ids.get(i)) : String.valueOf(i + 1);
				sb.append(name).append(": ").append(values[i]).append('\n');
			} else {
				// Here each value is a stand id; an unknown id prints as its number.
				String name = names.get((int) values[i]);
				sb.append(name != null ? name : String.valueOf(values[i])).append('\n');
			}
		}
		// trim removes the last newline.
		return sb.toString().trim();
	}

	private static String pharmaciesJson(Pack_Nav.st_PharmInfo[] pharms) {
		JSONArray list = new JSONArray();
		try {
			for (Pack_Nav.st_PharmInfo p : pharms) {
				// Each pharmacy becomes {"info", "lat": Y, "lon": X}. A JSONException ends the
				// loop, and the pharmacies built so far are still returned.
				list.put(new JSONObject().put("info", p.PharmInfo).put("lat", p.Y).put("lon", p.X));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list.toString();
	}

	/** Opens the taxi stands near the taxi, fetched from the web service. */
	public void showTaxiStands() {
		// The location can still be null here. A failed request shows nothing, and the progress
		// dialog is dismissed on the UI thread because the delegate can call from elsewhere.
		new TaxiStandsRequest(last_known_location, new TaxiStandsRequest.TaxiStandsRequestDelegate() {
			@Override
			public void taxiStandsFetchCompleted(ArrayList<TaxiStand> taxiStands) {
				TaxiStandsFragment f = new TaxiStandsFragment();
				Bundle args = new Bundle();
				args.putParcelableArrayList(TaxiStandsFragment.TAXI_STANDS_KEY, taxiStands);
				f.setArguments(args);
				showFragment(f);
			}

			@Override
			public void taxiStandsFailed() {
			}

			@Override
			public void dismissProgressDialog(final ProgressDialog dialog) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}, this).execute();
	}

	/** Takes the colleagues' markers off the map. */
	public void hideFriendlyCars() {
		// The list is emptied after its markers are removed. The mode goes back to normal even
		// when no markers were ever shown, which changes the action dialog's label back.
		if (friendlyCars != null) {
			for (MTrackPoint car : friendlyCars) {
				_mapview.removeMarker(car);
			}
			friendlyCars.clear();
		}
		activeMode = OperationMode.NORMAL_MODE;
	}

	/** Shows the last call again, with the way to navigate to it. */
	public void showLastCall(View v) {
		// Does nothing when no call has been stored yet.
		if (papagalos != null) {
			IncomingRouteOverviewFragment f = new IncomingRouteOverviewFragment();
			f.setArguments(callArguments(papagalos.pack, true));
			showFragment(f);
		}
	}

	/**
	 * The driver's answer to a call offer (also the countdown's timeout, from its timer thread):
	 * 0 declines, 1 to 3 accept (with the claim time of that button), 5 is the timeout.
	 */
	public void acceptOrDeclineIncomingCall(int callId, byte answer, int unused, LatLng dest, String info) {
		NaviTaxi taxi = NaviTaxi.getInstance();
		// The distance to the call goes out in km, from the coordinates the globals saved when the
		// offer arrived (for example 2500 gives 2.5); without a location it is 0.
		double km = last_known_location == null ? 0 : MapUtils.getDistance(last_known_location.getLatitude(),
				last_known_location.getLongitude(), taxi.globals.LastCallY, taxi.globals.LastCallX) / 1000;
		taxi.SendCallResponse(callId, answer, km);
		// The offer and its screen are read and cleared together, so a second answer (for example
		// the timeout after a tap) still sends a response but finds no offer and starts no
		// accepted call.
		final Pack_Nav call = offer;
		final IncomingRouteOverviewFragment screen = offerScreen;
		offer = null;
		offerScreen = null;
		if (screen != null) {
			dismissFragment(screen);
		}
		// Only answers 1 to 3 with a pending offer start serving a call; 0 and 5 end here.
		if (answer >= 1 && answer <= 3 && call != null) {
			int minutes = 0;
			// AnswerType 0 means no claim time. Otherwise answer n takes entry n-1 of the claim
			// durations, so answer 2 with [5, 10, 15] gives 10 minutes. A missing entry leaves 0,
			// and no countdown starts.
			if (call.AnswerType != 0) {
				try {
					minutes = Settings.get_instance().getClaimDurations().getInt(answer - 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final AcceptedCall accepted = new AcceptedCall(callId, dest, info, minutes);
			// Deleting before saving keeps a single stored last call, and reading it back keeps
			// papagalos equal to the stored row.
			db_helper.deletePapagalos();
			db_helper.savePapagalos(call, answer);
			papagalos = db_helper.restorePapagalos();
			// The timeout answer comes from the countdown's timer thread, so serving the call is
			// posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					serveCall(accepted);
				}
			});
		}
	}

	private void serveCall(AcceptedCall accepted) {
		latest_accepted_call = accepted;
		// Any earlier countdown is stopped before a new one starts.
		stopCountDown(false, null);
		if (accepted.claimedMinutes > 0) {
			// The minutes become milliseconds as a long, for example 10 gives 600000.
			countDown = new CountDown(accepted.claimedMinutes * 60000L, accepted, this);
		}
		if (Settings.get_instance().isAutorouteIncoming()) {
			// Uses the call that acceptOrDeclineIncomingCall has just stored.
			requestIncomingRoute(papagalos, true);
		}
	}

	/** Ends serving the accepted call. */
	private void endCall() {
		latest_accepted_call = null;
		stopCountDown(false, null);
	}

	@Override
	public void updateCountDown(final long millisLeft) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView t = (TextView) findViewById(R.id.callCountDown);
				t.setVisibility(View.VISIBLE);
				// Shows minutes and two-digit seconds; for example 125000 ms gives "2:05".
				t.setText(String.format("%d:%02d", millisLeft / 60000, millisLeft / 1000 % 60));
			}
		});
	}

	@Override
	public void stopCountDown(boolean is_finished, AcceptedCall acceptedCall) {
		// Setting the field to null before stopping makes repeated calls stop a countdown at most
		// once. The text is hidden even when no countdown ran.
		final CountDown finished = countDown;
		countDown = null;
		if (finished != null) {
			finished.stop();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.callCountDown).setVisibility(View.GONE);
			}
		});
	}

	/** The battery's state, shown on the main screen. */
	@Override
	public void powerStatusChanged(boolean isCharging, int chargePlug, int level) {
		ImageView battery = (ImageView) findViewById(R.id.batteryView);
		// A negative level is clamped to 0 and passed as a fraction, for example 80 gives 0.8; a
		// charging battery gets a green background.
		battery.setImageDrawable(new Battery(Math.max(0, level) / 100f, this));
		battery.setBackgroundColor(isCharging ? Color.rgb(0, 120, 0) : Color.TRANSPARENT);
	}

	/** The promo text of the customer company, when the settings show it. */
	public void updatePromoText() {
		TextView promo = (TextView) findViewById(R.id.promoText);
		promo.setText(Settings.get_instance().getPromoText());
		promo.setVisibility(Settings.get_instance().isPromoTextEnabled() ? View.VISIBLE : View.GONE);
	}

	/** The customer logo shows over the map whenever there is one. */
	public void toggleNoMapCustomerImage() {
		findViewById(R.id.customerLogo).setVisibility(customerImage != null ? View.VISIBLE : View.GONE);
	}

	/** The screen's brightness, 0 to 100. */
	public static void setDeviceBrightness(int percent) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// The percentage is clamped to 1 to 100 and scaled to 0.01 to 1.0; for example 0 gives
		// 0.01 and 150 gives 1.0. It acts on the window of the static activity.
		lp.screenBrightness = Math.max(1, Math.min(100, percent)) / 100f;
		activity.getWindow().setAttributes(lp);
	}

	/** The data usage of the last days, oldest first. */
	public static ArrayList<DataUsage> getDataUsage() {
		ArrayList<DataUsage> list = new ArrayList<DataUsage>();
		// The order and the row count go to the database as given; columns 1 and 2 are read as
		// plain longs, and column 0 as a date in milliseconds.
		Cursor c = activity.db_helper.fetchDataUsage("ASC", "40");
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			list.add(new DataUsage(new Date(c.getLong(0)), c.getLong(1), c.getLong(2)));
		}
		c.close();
		return list;
	}

	public void showSettings(View v) {
		showFragment(new ListSettingsFragment());
	}

	public void showSearch(View v) {
		showFragment(new SearchDialogFragment());
	}

	private Geocoder geocoder;

	public Geocoder getGeocoder() {
		// Created on first use and reused afterwards.
		if (geocoder == null) {
			geocoder = new Geocoder(this);
		}
		return geocoder;
	}

	public static Drawable getManeuverIcon(RouteResponse.Route.Leg.Maneuver maneuver) {
		ManeuverTurnType type = ManeuverTurnType.getManByType(maneuver.turnType);
		// null when the turn type is unknown, and the guidance icon is then left empty.
		return type == null ? null : activity.getResources().getDrawable(type.getDrawable());
	}

	/** A maneuver's narrative as the driver reads it: one line, single spaces. */
	public static String formatNarrative(String narrative) {
		// For example "Turn  left\n onto Main St " gives "Turn left onto Main St".
		return narrative.replaceAll("\\s+", " ").trim();
	}

	/** A distance in kilometres (the directions service's unit) in the units of the settings. */
	public String format_distance(float km) {
		// Imperial: 0.5 km is about 0.31 mi, under half a mile, so it shows as about "1640 ft",
		// while 1 km shows "0.6 mi". Metric: 0.35 gives "350 m" and 12.34 gives "12.3 km".
		// String.format uses the default locale, so the decimal separator can be a comma.
		if (Settings.IMPERIAL.equals(Settings.get_instance().getDistance_units())) {
			float miles = km / 1.609344f;
			return miles < 0.5f ? String.format("%.0f ft", km * 3280.84f) : String.format("%.1f mi", miles);
		}
		return km < 1 ? String.format("%.0f m", km * 1000) : String.format("%.1f km", km);
	}

	private MTrack routeTrack;
	private int nextManeuver;
	private int announced;
	private LocationMocker demoDriver;
	private final Handler demoHandler = new Handler();
	private TextToSpeech tts;

	/** The route overview's OK (tag 0: guide along the route) and Demo (tag 1: drive it) buttons. */
	public final View.OnClickListener okRouteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// route is set by requestRoute on the UI thread before the overview with these buttons
			// opens.
			route.setHasStarted(true);
			// A track left from an earlier guidance is removed from the map first.
			if (routeTrack != null) {
				routeTrack.remove();
			}
			routeTrack = new MTrack((Location) null, false);
			StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
			// The same shape points make the map track and the GPX text that the demo drives
			// along.
			for (GeoPoint p : route.getShape_points()) {
				routeTrack.AddPoint(p.getLongitude(), p.getLatitude(), true);
				gpx.append("<trkpt lat=\"").append(p.getLatitude()).append("\" lon=\"").append(p.getLongitude()).append("\"/>");
			}
			routeTrack.setColor(0xFF1565C0);
			routeTrack.setSize(8);
			_mapview.AddTrack(routeTrack);
			nextManeuver = 0;
			// MAX_VALUE means nothing has been announced for the next maneuver yet, so any
			// threshold can be spoken.
			announced = Integer.MAX_VALUE;
			findViewById(R.id.guidance).setVisibility(View.VISIBLE);
			SoundManager.playSound(Sounds.NAV_START);
			// Only an Integer tag of 1 starts the demo; equals on the literal also handles a
			// button without a tag.
			if (Integer.valueOf(1).equals(v.getTag())) {
				demoDriver = new LocationMocker(gpx.append("</trkseg></trk></gpx>").toString());
				demo = true;
				// The demo runs on the main thread's handler; real locations keep arriving and
				// also call guide while it runs.
				demoHandler.post(demoStep);
			} else if (last_known_location != null) {
				guide(last_known_location);
			}
		}
	};

	/** One step of the demo drive: the next point along the route stands in for a GPS fix. */
	private final Runnable demoStep = new Runnable() {
		@Override
		public void run() {
			// Checked first, so stopGuidance ends the demo at the next step.
			if (!demo) {
				return;
			}
			try {
				LatLng p = demoDriver.move();
				Location fix = new Location("demo");
				fix.setLatitude(p.latitude);
				fix.setLongitude(p.longitude);
				// The demo moves at a fixed 14 m/s.
				fix.setSpeed(14);
				fix.setTime(System.currentTimeMillis());
				last_known_location = fix;
				_mapview.setPosition(fix);
				guide(fix);
				// A step every 40 ms, about 25 positions a second.
				demoHandler.postDelayed(this, 40);
			} catch (IndexOutOfBoundsException end) {
				stopGuidance(null);
			}
		}
	};

	/** Ends guidance (and the demo): the route leaves the map. */
	public void stopGuidance(View v) {
		// Clearing demo stops the next demoStep; route itself stays set.
		demo = false;
		if (routeTrack != null) {
			routeTrack.remove();
			routeTrack = null;
		}
		findViewById(R.id.guidance).setVisibility(View.GONE);
	}

	/** The itinerary of the route being guided. */
	public void showItinerary(View v) {
		if (route != null) {
			IterenaryFragment f = new IterenaryFragment();
			Bundle args = new Bundle();
			// The first leg's maneuvers are copied into an ArrayList so they can go into the
			// arguments as a Serializable.
			args.putSerializable("maneuvers", new ArrayList<RouteResponse.Route.Leg.Maneuver>(route.getLegs().get(0).maneuvers));
			f.setArguments(args);
			showFragment(f);
		}
	}

	/** Distances at which the next maneuver is announced, in metres. */
	private static final int[] ANNOUNCE_AT = { 1000, 500, 200, 100, 50 };
	/**
	 * Matches ANNOUNCE_AT index by index.
	 */
	private static final Sounds[] ANNOUNCE_SOUNDS = { Sounds.IN_1000_M, Sounds.IN_500_M, Sounds.IN_200_M, Sounds.IN_100_M, Sounds.IN_50_M };

	/** Guidance at a new position: the next maneuver's icon and distance, and its voice prompts. */
	private void guide(Location here) {
		// Without a route and its track (before OK, or after stopGuidance) locations change
		// nothing here.
		if (routeTrack == null || route == null) {
			return;
		}
		List<RouteResponse.Route.Leg.Maneuver> maneuvers = route.getLegs().get(0).maneuvers;
		// Every position is added to the route's travelled points, demo ones included.
		route.getTraveled_points().add(new LatLng(here.getLatitude(), here.getLongitude()));
		double distance = 0;
		// Maneuvers whose start is within 25 of the position count as reached and are skipped, and
		// each skip clears the announcement state. For example, 20 from maneuver 3's start moves
		// on to maneuver 4. When the loop breaks, distance holds the distance to the next
		// maneuver.
		while (nextManeuver < maneuvers.size()) {
			RouteResponse.Route.Leg.Maneuver m = maneuvers.get(nextManeuver);
			distance = MapUtils.getDistance(here.getLatitude(), here.getLongitude(), m.startPoint.getLatitude(), m.startPoint.getLongitude());
			if (distance > 25) {
				break;
			}
			nextManeuver++;
			announced = Integer.MAX_VALUE;
		}
		// Once every maneuver has been reached, the arrival sound plays and guidance ends.
		if (nextManeuver >= maneuvers.size()) {
			SoundManager.playSound(Sounds.ARRIVE);
			stopGuidance(null);
			return;
		}
		RouteResponse.Route.Leg.Maneuver next = maneuvers.get(nextManeuver);
		((ImageView) findViewById(R.id.guidanceIcon)).setImageDrawable(getManeuverIcon(next));
		((TextView) findViewById(R.id.guidanceText)).setText(format_distance((float) distance / 1000) + " · " + formatNarrative(next.narrative));
		// Goes from 50 up to 1000 and speaks only the smallest threshold already passed, and only
		// when it is below the last one announced. For example, at 180 it announces 200; at 150
		// nothing new; at 90 it announces 100. Beyond 1000 nothing is spoken.
		for (int i = ANNOUNCE_AT.length - 1; i >= 0; i--) {
			if (distance <= ANNOUNCE_AT[i] && ANNOUNCE_AT[i] < announced) {
				announced = ANNOUNCE_AT[i];
				ManeuverTurnType type = ManeuverTurnType.getManByType(next.turnType);
				ArrayList<Sounds> prompt = new ArrayList<Sounds>();
				prompt.add(ANNOUNCE_SOUNDS[i]);
				if (type != null) {
					Collections.addAll(prompt, type.getSounds());
				}
				SoundManager.playSoundSequence(prompt.toArray(new Sounds[prompt.size()]));
				// The narrative is also spoken with text-to-speech, with no sound files
				// afterwards.
				new playTTSText(formatNarrative(next.narrative), new File[0]);
				break;
			}
		}
	}

	/**
	 * Speaks a text with the device's text-to-speech, then plays the given sound files
	 * (TtsCompletionListener starts them once every utterance is done).
	 */
	public class playTTSText {
		/**
		 * The utterance ids queued by this object.
		 */
		final ArrayList<String> queue = new ArrayList<String>();
		boolean traversed_all;
		SequenceMediaPlayer player;

		public playTTSText(final String text, final File[] uris) {
			final TtsCompletionListener done = new TtsCompletionListener(this, uris);
			// The engine is shared by the activity and created once. The first text is spoken only
			// after a successful init; if init fails that text is dropped, and later texts reuse
			// the engine.
			if (tts == null) {
				tts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							speak(text, done);
						}
					}
				});
			} else {
				speak(text, done);
			}
		}

		private void speak(String text, TtsCompletionListener done) {
			// Replaced on every speak, so the completion listener of the latest text is the one in
			// place.
			tts.setOnUtteranceCompletedListener(done);
			// nanoTime gives each utterance its own id.
			String id = String.valueOf(System.nanoTime());
			queue.add(id);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
			// QUEUE_ADD plays after whatever is already being spoken instead of cutting it off.
			tts.speak(text, TextToSpeech.QUEUE_ADD, params);
			traversed_all = true;
		}
	}

	/** Routes to a received call's customer. */
	public static void requestIncomingRoute(Papagalos call, boolean navigate) {
		if (call != null && navigate) {
			// The customer is at Y latitude and X longitude. No roads are avoided, and the route
			// is marked as incoming.
			activity.requestRoute(new LatLng(call.pack.Y, call.pack.X), RouteUtils.pkgToInfo(call.pack), false, false, false, true);
		}
	}

	private Route route;

	public Route getRoute() {
		return route;
	}

	/**
	 * A route from the taxi to a destination, avoiding toll roads, highways or ferries as asked:
	 * from the directions service when the navigation source is the app's own, which then shows
	 * its overview; otherwise the destination goes to the chosen navigation app.
	 */
	public void requestRoute(final LatLng dest, final String address, boolean avoidToll, boolean avoidHighway,
			boolean avoidFerry, boolean incoming) {
		// With an external source the destination goes straight to that app, and no location is
		// needed.
		if (Settings.get_instance().getNavigation_source() != ExternalGPSRouteProviders.INTERNAL) {
			navigateTo(dest, address);
			return;
		}
		// The app's own routing starts from the current location, so without one it stops here
		// with a message.
		if (last_known_location == null) {
			showMessage(getString(R.string.no_position), 1, 5000, false);
			return;
		}
		final Route r = new Route(new LatLng(last_known_location.getLatitude(), last_known_location.getLongitude()), dest);
		r.setDestinationAddress(address);
		r.setIncoming(incoming);
		if (avoidToll) {
			// These avoid names go into the route options sent to the directions service.
			r.avoids.put("Toll Road");
		}
		if (avoidHighway) {
			r.avoids.put("Limited Access");
		}
		if (avoidFerry) {
			r.avoids.put("Ferry");
		}
		// The network request runs off the UI thread. route is assigned on the UI thread only
		// after a successful response, so guide never sees a half-built route.
		new Thread() {
			@Override
			public void run() {
				try {
					// From and to are written by the route, and the options are wrapped in braces
					// and URL-encoded as UTF-8.
					String url = "http://www.mapquestapi.com/directions/v2/route?key=" + getString(R.string.api_key) + "&from="
							+ r.serialLatLng(r.getStart_location()) + "&to=" + r.serialLatLng(dest) + "&options="
							+ URLEncoder.encode("{" + r.getRouteOptions() + "}", "UTF-8");
					String json = EntityUtils.toString(new DefaultHttpClient()
							.execute(new HttpGet(url)).getEntity(), "UTF-8");
					r.setRoute_response(new RouteResponse(new JSONObject(json)));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							route = r;
							showFragment(new RouteOverviewFragment());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, from the network or from JSON, ends in this message;
					// showMessage can be called here because showFragment posts to the UI thread.
					showMessage(getString(R.string.no_route), 1, 5000, false);
				}
			}
		}.start();
	}

	/** Hands a destination to the navigation app chosen in the settings. */
	private void navigateTo(LatLng dest, String title) {
		ExternalGPSRouteProviders source = Settings.get_instance().getNavigation_source();
		if (source == ExternalGPSRouteProviders.MLS) {
			// MLS takes longitude before latitude, and NAVIGON takes the same order as floats.
			ExternalGPSRouteProviders.startMLS(this, dest.longitude, dest.latitude);
		} else if (source == ExternalGPSRouteProviders.NAVIGON) {
			ExternalGPSRouteProviders.startNAVIGON(this, (float) dest.longitude, (float) dest.latitude);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(source.uri(title, dest.latitude, dest.longitude)));
			// An empty package name leaves the choice of app to Android.
			if (source.getPackage_name().length() > 0) {
				i.setPackage(source.getPackage_name());
			}
			startActivity(i);
		}
	}

	public void customerPickedUp(View v) {
		// The pick-up packet is sent first, then the call stops being served and its countdown
		// ends.
		NaviTaxi.getInstance().SendCustPickUp();
		endCall();
	}

	/** The main screen's list of actions. */
	public void showActionDialog(View v) {
		// Labels and actions are parallel lists, so the item the driver taps picks the action at
		// the same index.
		final ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<Runnable> actions = new ArrayList<Runnable>();
		// The last-call entry appears only when a call is stored; the three call entries appear
		// only while a call is being served.
		if (papagalos != null) {
			labels.add(getString(R.string.last_call));
			actions.add(new Runnable() {
				public void run() {
					showLastCall(null);
				}
			});
		}
		if (latest_accepted_call != null) {
			labels.add(getString(R.string.customer_picked_up));
			actions.add(new Runnable() {
				public void run() {
					customerPickedUp(null);
				}
			});
			labels.add(getString(R.string.call_cancel));
			actions.add(new Runnable() {
				public void run() {
					NaviTaxi.getInstance().SendCallCancel();
					endCall();
				}
			});
			labels.add(getString(R.string.customer_no_show));
			actions.add(new Runnable() {
				public void run() {
					NaviTaxi.getInstance().SendCustNoShow();
					endCall();
				}
			});
		}
		// The stand entries are always listed, in the same order as standRuns. The last label
		// switches between show and hide according to the colleagues mode.
		String[] standActions = { getString(R.string.taxi_stands), getString(R.string.enter_stand), getString(R.string.leave_stand),
				getString(R.string.queue_position), getString(R.string.taxis_at_stands), getString(R.string.pharmacies),
				getString(activeMode == OperationMode.FRIENDLY_MODE ? R.string.hide_colleagues : R.string.colleagues) };
		Runnable[] standRuns = { new Runnable() {
			public void run() {
				showTaxiStands();
			}
		}, new Runnable() {
			public void run() {
				NaviTaxi.getInstance().SendPiatsaEnterLeave(true);
			}
		}, new Runnable() {
			public void run() {
				NaviTaxi.getInstance().SendPiatsaEnterLeave(false);
			}
		}, new Runnable() {
			public void run() {
				NaviTaxi.getInstance().RequestPiastaOrder();
			}
		}, new Runnable() {
			public void run() {
				NaviTaxi.getInstance().RequestTaxisInPiasta(true);
			}
		}, new Runnable() {
			public void run() {
				NaviTaxi.getInstance().RequestPharmsInfo();
			}
		}, new Runnable() {
			public void run() {
				if (activeMode == OperationMode.FRIENDLY_MODE) {
					hideFriendlyCars();
				} else {
					NaviTaxi.getInstance().RequestFOR();
				}
			}
		} };
		for (int i = 0; i < standActions.length; i++) {
			labels.add(standActions[i]);
			actions.add(standRuns[i]);
		}
		labels.add(getString(R.string.call_stats));
		actions.add(new Runnable() {
			public void run() {
				showCallStats();
			}
		});
		// The promo video entry appears only when its file has already been downloaded.
		if (promoVideo() != null && promoVideo().exists()) {
			labels.add(getString(R.string.promo_video));
			actions.add(new Runnable() {
				public void run() {
					showFragment(new AdvPromoFragment());
				}
			});
		}
		new AlertDialog.Builder(this).setTitle(R.string.actions)
				.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						actions.get(which).run();
					}
				}).setNegativeButton(R.string.CANCEL_BTN, null).show();
	}

	public void logIn(String password, boolean withCalls) {
		try {
			// The trimmed password must parse as a short, so "1234" is sent while "70000" or
			// letters show the wrong-password message.
			NaviTaxi.getInstance().SendLogin(Short.parseShort(password.trim()), withCalls);
		} catch (NumberFormatException e) {
			showMessage(getString(R.string.wrong_password), 1, 5000, false);
		}
	}

	/** The main screen's log in / log out button. */
	public void logInOut(View v) {
		// Logging out clears the flag here at once, without waiting for an answer from the centre.
		if (NaviTaxi.getInstance().globals.LoginOK) {
			NaviTaxi.getInstance().SendLogout();
			NaviTaxi.getInstance().globals.LoginOK = false;
			updateLogInButton();
		} else {
			showFragment(new LogInFragment());
		}
	}

	private void updateLogInButton() {
		((Button) findViewById(R.id.logInOutButton)).setText(
				NaviTaxi.getInstance().globals.LoginOK ? R.string.log_out : R.string.log_in);
	}

	/** The taxi flag button: raises or lowers the flag. */
	public void toggleTaxiFlag(View v) {
		NaviTaxi.getInstance().setTaxiFlag(NaviTaxi.getInstance().globals.sensValues.TaxiFlag != 0);
	}

	/** The panic button: sets or clears the alarm. */
	public void togglePanic(View v) {
		NaviTaxi.getInstance().sendSetAlarm(NaviTaxi.getInstance().globals.sensValues.PanicButton != 1);
	}

	/** Pops up a message (from any thread); state 0 and 1 pick its icon, 2 shows none; a timeout of 0 keeps it. */
	public void showMessage(String text, int state, long timeout, boolean store) {
		MessageFragment f = new MessageFragment();
		Bundle args = new Bundle();
		args.putString("message", text);
		args.putInt("state", state);
		args.putLong("timeout", timeout);
		// The store flag travels under the key "auto".
		args.putBoolean("auto", store);
		f.setArguments(args);
		showFragment(f);
	}

	public static TaxiMessage saveMessage(String text, boolean isRead, boolean inbound) {
		// The row is inserted and read back by its id, so the returned message has the stored
		// fields; the unread badge is then refreshed.
		long id = activity.db_helper.saveMessage(text, isRead, inbound);
		Cursor c = activity.db_helper.selectMessageByID(id);
		c.moveToFirst();
		TaxiMessage msg = new TaxiMessage(c);
		c.close();
		activity.updateUnreadMessages();
		return msg;
	}

	public static void updateMessageRead(TaxiMessage msg, boolean isRead) {
		activity.db_helper.updateMessageIsRead(msg.getId(), isRead);
		activity.updateUnreadMessages();
	}

	/** The stored messages, newest first. */
	public static ArrayList<TaxiMessage> getMessages(View v) {
		ArrayList<TaxiMessage> list = new ArrayList<TaxiMessage>();
		// The order of the list is the cursor's order.
		Cursor c = activity.db_helper.fetchMessages();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			list.add(new TaxiMessage(c));
		}
		c.close();
		return list;
	}

	/** Stores a message to the centre and sends it; predefined ones carry their code. */
	public void sendMessage(String text, TaxiMessage.MessageId id) {
		// Stored as read and outbound before it is sent.
		saveMessage(text, true, false);
		NaviTaxi.getInstance().SendMessage(text, id);
	}

	public void resendMessage(TaxiMessage msg, View v) {
		// A resent message gets a new date, and is sent without a predefined code.
		db_helper.updateMessageDate(msg);
		NaviTaxi.getInstance().SendMessage(msg.getMessage(), null);
	}

	/** Opens the message composer. */
	public static void showSendMessage(View v) {
		activity.showFragment(new SendMessageFragment());
	}

	/** Opens the message history. */
	public void showMessageHistory(View v) {
		showFragment(new MessagesFragment());
	}

	private void updateUnreadMessages() {
		((UnreadMessagesImageView) findViewById(R.id.mainUnreadMessages)).setMessages(db_helper.unreadMessages());
	}

	public static ArrayList<DeviceCredentials> getDeviceCredentials(boolean onlyActive) {
		ArrayList<DeviceCredentials> list = new ArrayList<DeviceCredentials>();
		Cursor c = activity.db_helper.fetchDeviceCredentials(onlyActive);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Column 6 is passed before column 5. Column 5 is read as an int, and any non-zero
			// value gives true; column 7 becomes the extra info.
			DeviceCredentials dc = new DeviceCredentials(c.getString(0), c.getString(1), c.getString(2),
					c.getString(3), c.getString(4), c.getString(6), c.getInt(5) != 0);
			dc.setExtraInfo(c.getString(7));
			list.add(dc);
		}
		c.close();
		return list;
	}

	/** Shows a fragment over the main screen, as ListSettingsFragment.showAddIdDialog does; callers may be on any thread. */
	public void showFragment(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The container becomes clickable and dimmed, so touches stop at it and don't
				// reach the map below. commitAllowingStateLoss lets this run after the state has
				// been saved.
				fragmentsContainer.setClickable(true);
				fragmentsContainer.setBackgroundColor(getResources().getColor(R.color.black_transparent));
				getSupportFragmentManager().beginTransaction().add(R.id.fragmentsContainer, fragment)
						.commitAllowingStateLoss();
			}
		});
	}

	/** Removes a fragment; callers may be on any thread. */
	public void dismissFragment(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
				// Running the pending transactions makes the child count below reflect the
				// removal. The container goes back to clear and not clickable only when its last
				// fragment is gone.
				fm.executePendingTransactions();
				if (fragmentsContainer.getChildCount() == 0) {
					fragmentsContainer.setClickable(false);
					fragmentsContainer.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
	}
}
