/*
 * Exercises three behaviours that these tests drive without linking to an ECU: the wait screen
 * closing on the wait-stop broadcast, the default-device check box on the device manager writing
 * and clearing preferences, and the user-setting exit flow wiping saved login and device before
 * finishing MainActivity. Each test builds its activities directly and idles the main looper by
 * hand, so queued broadcasts and intents have run before the assertions.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AppWithoutEcuTest {

	@Test
	public void waitScreenClosesOnWaitStopAndSaysItEnded() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		ActivityController<ActivityDaoJingShi> wait = Robolectric.buildActivity(ActivityDaoJingShi.class).setup();
		app.sendBroadcast(new Intent(MyApp.ACTION_WAIT_STOP));
		// Idling the main looper delivers the queued broadcast, so the wait screen's receiver has
		// run before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wait.get().isFinishing());
		// The end broadcast is looked for only after destroy, so the test accepts it being sent at
		// any point in the close-down, onDestroy included.
		wait.pause().stop().destroy();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(it -> ActivityDaoJingShi.ACTION_DAO_JI_SHI_END.equals(it.getAction())));
	}

	@Test
	public void defaultDeviceBoxSavesAndClearsTheDefault() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.m_VisibleBleList.add(new BleDevice("0C:1A:10:00:00:01", "ECU-0001"));
		Intent it = new Intent().putExtra("str_paired_ble_addr", "0C:1A:10:00:00:01")
				.putExtra("str_paired_ble_name", "ECU-0001");
		ActivityVisibleBleManage manage = Robolectric.buildActivity(ActivityVisibleBleManage.class, it).setup().get();
		ListView rows = manage.findViewById(R.id.ListView_Paired_Ble_Manage);
		// getChildAt(2) relies on the row order the screen lays out; the paired address and name
		// it shows come from the intent extras.
		CheckBox box = rows.getChildAt(2).findViewById(R.id.Item_Check);

		box.performClick();
		assertEquals("0C:1A:10:00:00:01", app.m_default_ble_device.m_str_addr);
		assertEquals("0C:1A:10:00:00:01", app.mPreferences.getString("default_device_addr", null));
		assertEquals("ECU-0001", app.mPreferences.getString("default_device_name", null));

		// A second click unchecks the box: the default device becomes null and the saved address
		// reads back as an empty string, so a null default in getString would fail the check if
		// the key were removed instead.
		box.performClick();
		assertNull(app.m_default_ble_device);
		assertEquals("", app.mPreferences.getString("default_device_addr", null));
	}

	@Test
	public void exitClearsSavedLoginAndDefaultDeviceAndClosesTheApp() {
		Host host = new Host();
		// The prefs are committed before MainActivity is built, so anything it reads at setup sees
		// them.
		SharedPreferences prefs = host.app.mPreferences;
		prefs.edit().putString("default_log_addr", "A").putString("default_log_code", "123456")
				.putString("default_device_addr", "A").putString("default_device_name", "N").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityUserSetting setting = Robolectric.buildActivity(ActivityUserSetting.class).setup().get();

		// The exit button opens a confirm dialog, and only its positive button starts the
		// clear-and-exit path.
		setting.findViewById(R.id.Button_UserSetting).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Each key must read back as an empty string; the null default makes a removed key fail
		// the check.
		for (String key : new String[] {"default_log_addr", "default_log_code", "default_device_addr", "default_device_name"}) {
			assertEquals("", prefs.getString(key, null));
		}
		Intent exit = shadowOf(setting).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		// Robolectric records started activities rather than launching them, so the exit intent is
		// delivered to the running MainActivity by hand, and MainActivity must finish in response.
		main.newIntent(exit);
		assertTrue(main.get().isFinishing());
	}
}
