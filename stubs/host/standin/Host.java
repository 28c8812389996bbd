// Stand-in for the phone that the app runs on, for the start and the tests under Robolectric:
// it grants what a device grants an app that targets SDK 22 at install, gives the phone its
// IMEI, puts the ECU stand-in in range and runs the main looper in step with real time.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.example.honzenproj.MyApp;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {
	public static final String IMEI = "861234567890123";
	public final MyApp app;
	public final EcuStandIn ecu;

	public Host() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ecu = new EcuStandIn(app);
	}

	/** Runs the main looper for ms of real time. */
	public static void run(long ms) {
		runUntil(() -> false, ms);
	}

	/** Runs the main looper until cond holds or ms of real time have passed; returns cond. */
	public static boolean runUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Opens the screen that the app started last, as the system would, or null when none. */
	public static Activity next() {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (it == null || it.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> screen =
					Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(screen, it).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
