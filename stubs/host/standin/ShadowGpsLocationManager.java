// Stand-in for a device's GpsStatus support: Robolectric's LocationManager refuses the GpsStatus
// calls on SDK 31 and later whatever the app targets, where a device keeps them for apps that
// target below 31, as this one does. This shadow keeps the listeners instead.
package standin;

import android.location.GpsStatus;
import android.location.LocationManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	public final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}
}
