package com.example.honzenproj;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import standin.EcuStandIn;
import standin.Host;

/** Starts the app with the ECU stand-in as its default device, as a user left it. */
class TestLink {
	static MainActivity main;

	static Host linked(boolean logIn) {
		Host host = new Host();
		host.app.m_default_ble_device = new BleDevice(EcuStandIn.ADDR, EcuStandIn.NAME);
		if (logIn) {
			host.app.mPreferences.edit().putString("default_log_addr", EcuStandIn.ADDR)
					.putString("default_log_code", host.ecu.logInCode).commit();
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runUntil(() -> host.app.m_cur_connect_ble_device != null
				&& (!logIn || host.app.m_loginfo.isLogIn()), 10000);
		shadowOf(host.app).clearNextStartedActivities();
		return host;
	}

	/** Runs the app until the latest toast says text. */
	static boolean toast(String text) {
		return Host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
}
