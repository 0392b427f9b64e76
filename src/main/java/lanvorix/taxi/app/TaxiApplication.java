package lanvorix.taxi.app;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: starts the crash reporter that the screens feed with custom data.
 */
@ReportsCrashes(formKey = "")
public class TaxiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs in onCreate after super, so crash reporting is set up before any activity starts.
		ACRA.init(this);
	}
}
