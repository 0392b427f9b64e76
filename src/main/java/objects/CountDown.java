/*
 * Counts down from a total in one-second steps on a java.util.Timer thread and reports each step
 * to a CountDownDelegate, which also learns when the time has run out, together with the
 * AcceptedCall given at construction. The timer starts in the constructor and only stop() cancels
 * it, so callbacks keep arriving off the main thread until then.
 */
package objects;

import lanvorix.taxi.app.AcceptedCall;

import java.util.Timer;
import java.util.TimerTask;

public class CountDown
{
    // ====================================================================================================
    // PRIVATE FIELDS
    // ====================================================================================================

    private CountDownDelegate delegate;

    public AcceptedCall acceptedCall;

    protected long total_time;

    protected long elapsed_time;

    private Timer timer;

    /**
     * Tick length in milliseconds, used both as the timer period and as the amount added to
     * elapsed_time on each tick.
     */
    private static final long period = 1000L;

    // ====================================================================================================
    // DELEGATE
    // ====================================================================================================

    public interface CountDownDelegate
    {
        void updateCountDown(long milliseconds_left);
        void stopCountDown(boolean is_finished, AcceptedCall acceptedCall);
    }

    // ====================================================================================================
    // CONTRUCTORS
    // ====================================================================================================

    public CountDown(long totaltime, final AcceptedCall acceptedCall, CountDownDelegate delegate)
    {
        this.delegate = delegate;

        this.acceptedCall = acceptedCall;

        total_time = totaltime;

        timer = new Timer();

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Example with a total of 3000: the first tick runs at once and reports 2000, then
                // 1000, then 0; the fourth tick reaches -1000 and calls stopCountDown(true, ...),
                // which repeats on each later tick until stop() is called.
                elapsed_time += period;
                long current_time = total_time - elapsed_time;

                if (current_time >= 0L) {
                    delegate.updateCountDown(current_time);
                } else {
                    delegate.stopCountDown(true, acceptedCall);
                }
            }
        }, 0L, period);
    }

    // ====================================================================================================
    // STOP THE COUNTDOWN
    // ====================================================================================================

    public void stop()
    {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }
}
