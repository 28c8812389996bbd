/*
 * Drives the trip meter in MainActivity with GPS fixes injected through Robolectric's location
 * manager shadow and with pushed ECU readings. A trip of two fixes 0.0001 degree of latitude apart
 * shows as 0.011 km, and its fuel figure is checked against the pushed readings over the measured
 * seconds. Another test runs a trip with no ECU readings, and the last checks that reset is
 * refused while measuring and otherwise zeroes the saved totals. Totals persist in preferences, so
 * a newly built MainActivity shows them again.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import standin.Host;
import standin.ShadowGpsLocationManager;

/** FragmentMeasure4 in MainActivity: a measured trip, and reset. */
@RunWith(RobolectricTestRunner.class)
public class TripMeterTest {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fix at longitude 120 stamped with the current wall and elapsed times; speed is set
	 * only when positive, so the first fix has none, and a short run lets the listener handle it.
	 */
	private static void fix(ShadowLocationManager gps, double lat, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(120.0);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (speed > 0) {
			l.setSpeed(speed);
		}
		gps.simulateLocation(l);
		Host.run(20);
	}

	@Test
	public void measuredTripShowsDistanceAndConsumption() {
		Host host = TestLink.linked(true);
		host.ecu.varying = false;
		host.ecu.meas[0] = 6000;
		host.ecu.meas[2] = 50;
		MainActivity main = TestLink.main;
		ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		Button begin = main.findViewById(R.id.button0_measure4);

		// With GPS off, begin opens the location settings screen and measuring does not start.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		begin.performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("开始测量", begin.getText().toString());

		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		begin.performClick();
		assertEquals("停止测量", begin.getText().toString());
		// The first fix is at rest; after two seconds of pushes, the second is 0.0001 degree north
		// at 5 m/s.
		fix(gps, 30.0, 0);
		long start = System.currentTimeMillis();
		Host.run(2000);
		fix(gps, 30.0001, 5);
		// Elapsed wall time is measured rather than assumed, and the fuel check allows 20% either
		// way.
		double seconds = (System.currentTimeMillis() - start) / 1000.0;

		// 0.0001 degree of latitude is 11.13 m; 6000 r/min at 50 mg gives 2500 per second, and
		// both figures come to 0.1 * that * seconds / metres L/100Km.
		double expected = 0.1 * 2500 * seconds / 11.132;
		assertEquals("0.011Km", text(main, R.id.text3_measure4));
		assertEquals("21.0km/h", text(main, R.id.text806_measure4));
		// For example, over 2.0 s the expected value is 0.1 * 2500 * 2.0 / 11.132, about 44.9
		// L/100Km.
		assertEquals(expected, Double.parseDouble(text(main, R.id.text5_measure4).replace("L/100Km", "")), expected * 0.2);
		// For this single trip the second fuel figure must equal the first.
		assertEquals(text(main, R.id.text5_measure4), text(main, R.id.text7_measure4));

		begin.performClick();
		assertEquals("开始测量", begin.getText().toString());
		// Stopping must unregister the GPS listener, read through the ShadowGpsLocationManager
		// shadow.
		assertTrue(((ShadowGpsLocationManager) Shadow.extract(main.getSystemService(Context.LOCATION_SERVICE)))
				.gpsListeners.isEmpty());
		// A newly built MainActivity shows the same distance, so the trip total outlives the
		// activity.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("0.011Km", text(again, R.id.text3_measure4));
	}

	@Test
	public void fixesWithNoSampleBetweenAddDistanceAndNoFuel() {
		// No TestLink here, so no ECU readings arrive between the two fixes.
		Host host = new Host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.button0_measure4).performClick();
		fix(gps, 30.0, 0);
		Host.run(1100);
		fix(gps, 30.0001, 5);
		assertEquals("0.011Km", text(main, R.id.text3_measure4));
		// Distance still counts, but with no fuel samples the trip rate is 0.000, the second
		// figure shows -- and ACCU_FUEL stays 0.
		assertEquals("0.000L/100Km", text(main, R.id.text5_measure4));
		assertEquals("--L/100Km", text(main, R.id.text7_measure4));
		assertEquals(0f, host.app.mPreferences.getFloat("ACCU_FUEL", -1), 0);
	}

	@Test
	public void resetRefusedWhileMeasuringAndZeroesAfterConfirm() {
		Host host = TestLink.linked(true);
		MainActivity main = TestLink.main;
		ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Non-zero totals are seeded so the reset's zeroing can be seen.
		host.app.mPreferences.edit().putFloat("ACCU_MILEAGE", 3f).putFloat("ACCU_FUEL", 0.5f).commit();
		Button begin = main.findViewById(R.id.button0_measure4);
		begin.performClick();
		fix(gps, 30.0, 0);
		// Reset is refused while a measurement runs.
		main.findViewById(R.id.button1_measure4).performClick();
		assertTrue(TestLink.toast("正在测量，请先停止测量"));

		begin.performClick();
		// After stopping, reset asks for confirmation and then zeroes the distance and both stored
		// totals.
		main.findViewById(R.id.button1_measure4).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestLink.toast("清零成功"));
		assertEquals("0.0Km", text(main, R.id.text3_measure4));
		assertEquals(0f, host.app.mPreferences.getFloat("ACCU_MILEAGE", -1), 0);
		assertEquals(0f, host.app.mPreferences.getFloat("ACCU_FUEL", -1), 0);
	}
}
