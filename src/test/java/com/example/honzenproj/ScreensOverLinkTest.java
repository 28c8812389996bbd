/*
 * Runs each ECU-facing screen as a user would, over a link set up by TestLink, and checks the
 * toasts, widgets and ECU fields that result. Small helpers open an activity, read a TextView,
 * click a view and poll for the next started activity. Most waits go through Host.runUntil because
 * replies and pushes arrive asynchronously. The silent-ECU cases check the failure toasts and that
 * switches flip back when the ECU does not answer.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.EcuStandIn;
import standin.Host;

/** Each screen's job against the ECU stand-in, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensOverLinkTest {

	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Peeks at the app's next started activity without consuming it, polling up to five seconds
	 * for one of the given class; TestLink clears earlier starts, so only starts from this test
	 * count.
	 */
	private static boolean nextScreenIs(Host host, Class<?> screen) {
		return Host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null
				&& screen.getName().equals(shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName()), 5000);
	}

	@Test
	public void emergChecksInOrderThenOpensManager() {
		Host host = TestLink.linked(true);
		ActivityEmerg emerg = open(ActivityEmerg.class);
		TextView code = emerg.findViewById(R.id.edit_emerg);
		// Each click fixes one more condition, so each toast shows which check failed: five digits
		// fail the length check, 123456 fails verification, and 888888 opens ActivityManager.
		code.setText("88888");
		click(emerg, R.id.button_emerg);
		assertTrue(TestLink.toast("权限密码长度必须为6位"));
		code.setText("123456");
		click(emerg, R.id.button_emerg);
		assertTrue(TestLink.toast("用户权限验证失败"));
		code.setText("888888");
		click(emerg, R.id.button_emerg);
		assertTrue(nextScreenIs(host, ActivityManager.class));

		// With 888888 still entered, clearing the login flag and then dropping the link give the
		// login toast and then the Bluetooth toast.
		host.app.m_loginfo.m_isLogIn = false;
		click(emerg, R.id.button_emerg);
		assertTrue(TestLink.toast("请先登录ECU进行认证"));
		host.ecu.dropLink();
		click(emerg, R.id.button_emerg);
		assertTrue(TestLink.toast("请先连接蓝牙设备"));
	}

	@Test
	public void paramReadWriteFlashAndReset() {
		Host host = TestLink.linked(true);
		ActivityParamModify param = open(ActivityParamModify.class);
		click(param, R.id.button_param_read);
		assertTrue(TestLink.toast("参数读取成功"));
		Spinner rpm = param.findViewById(R.id.spinner0_param);
		Spinner mode = param.findViewById(R.id.spinner1_param);
		Spinner stop = param.findViewById(R.id.spinner3_param);
		// After the read the spinners show the ECU's values, index 3 for rpm and 1 for mode.
		assertEquals(3, rpm.getSelectedItemPosition());
		assertEquals(1, mode.getSelectedItemPosition());
		GridView grid = param.findViewById(R.id.table_gridview);
		// The version from the state reply is split over two lines after its fourth character.
		assertEquals("V1.0\n2.03", ((TextView) grid.getChildAt(0).findViewById(R.id.text_state)).getText().toString());

		rpm.setSelection(5);
		mode.setSelection(2);
		stop.setSelection(3);
		// A short run lets the spinners' selection callbacks run before the write reads the
		// selections.
		Host.run(100);
		click(param, R.id.button_param_write);
		assertTrue(TestLink.toast("参数写入成功"));
		// Index 5 is written as 1700 rpm, and the mode and stop choices become controlWordB 0x32.
		assertEquals(1700, host.ecu.goalRpm);
		assertEquals(0x32, host.ecu.controlWordB);

		// Writing to flash asks for confirmation first; afterwards flashRpm holds 1700.
		click(param, R.id.button_param_write_flash);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestLink.toast("写入闪存成功"));
		assertEquals(1700, host.ecu.flashRpm);

		// The spinner is moved away so the next read has to set it back to 5 from the ECU.
		rpm.setSelection(0);
		click(param, R.id.button_param_read);
		assertTrue(Host.runUntil(() -> rpm.getSelectedItemPosition() == 5, 5000));
		assertEquals(3, stop.getSelectedItemPosition());

		// Reset sets control word A on the ECU to 1.
		click(param, R.id.button_param_zero);
		assertTrue(TestLink.toast("复位成功"));
		assertEquals(1, host.ecu.controlWordA);
	}

	@Test
	public void paramFailuresGiveTheirToasts() {
		Host host = TestLink.linked(true);
		ActivityParamModify param = open(ActivityParamModify.class);
		// With a silent ECU each button gives its own failure toast in turn.
		host.ecu.silent = true;
		click(param, R.id.button_param_read);
		assertTrue(TestLink.toast("参数读取失败"));
		click(param, R.id.button_param_write);
		assertTrue(TestLink.toast("参数写入失败"));
		click(param, R.id.button_param_zero);
		assertTrue(TestLink.toast("复位失败"));
	}

	@Test
	public void paramIdlePanelFollowsPushesAndSelfLearnOpensDebugScreen() {
		Host host = TestLink.linked(true);
		EcuStandIn ecu = host.ecu;
		ecu.varying = false;
		ecu.meas[0] = 1450;
		ecu.meas[3] = -9;
		ActivityParamModify param = open(ActivityParamModify.class);
		click(param, R.id.button_param_read);
		assertTrue(TestLink.toast("参数读取成功"));
		// The panel becomes visible asynchronously after the read, so the test polls for it; 1450
		// and -9 then show as 1450r/m and progress 9.
		assertTrue(Host.runUntil(() -> param.findViewById(R.id.linear888).getVisibility() == View.VISIBLE, 3000));
		assertEquals("1450r/m", text(param, R.id.text8021_param));
		assertEquals(9, ((ProgressBar) param.findViewById(R.id.progress1_param)).getProgress());
		assertEquals("点火角正常，怠速稳定", text(param, R.id.text801_param));
		assertEquals(400, ((ProgressBar) param.findViewById(R.id.seek_bar)).getProgress());

		// The self-learn button sets learn mode 0x16 on the ECU and opens ActivityDebugMode.
		click(param, R.id.button_param_debug);
		assertTrue(nextScreenIs(host, ActivityDebugMode.class));
		assertEquals(0x16, ecu.learnMode);
	}

	@Test
	public void debugModeFollowsPushesAndClosesWhenLinkDrops() {
		Host host = TestLink.linked(true);
		EcuStandIn ecu = host.ecu;
		ecu.varying = false;
		ecu.meas[0] = 1300;
		ecu.meas[1] = 12.5f;
		ecu.meas[6] = 300;
		ecu.meas[9] = 65;
		ecu.stateWord = 0x20;
		ecu.learnedNodes = 0x03;
		ActivityDebugMode debug = open(ActivityDebugMode.class);
		// Readings come from pushes and are polled; 12.5 shows as 13 in text but 12 on the
		// progress bar, so the two round differently.
		assertTrue(Host.runUntil(() -> text(debug, R.id.text_rpm_value_debug).equals("1300"), 3000));
		assertEquals("13", text(debug, R.id.text_youmen_value_debug));
		assertEquals("65", text(debug, R.id.text_tem_value_debug));
		assertEquals("300", text(debug, R.id.text_oxy_value_debug));
		assertEquals(12, ((ProgressBar) debug.findViewById(R.id.progress0_debug)).getProgress());
		assertEquals(debug.getString(R.string.sele_learn_tip1), text(debug, R.id.text8_debug));
		// Backgrounds are compared by the drawable resource they were created from.
		assertEquals(R.drawable.circle_green, shadowOf(((Button) debug.findViewById(R.id.button1_debug)).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.circle_gray, shadowOf(((Button) debug.findViewById(R.id.button2_debug)).getBackground()).getCreatedFromResId());

		// Dropping the link must close the debug screen and clear the login state.
		ecu.dropLink();
		assertTrue(Host.runUntil(debug::isFinishing, 3000));
		assertFalse(host.app.m_loginfo.isLogIn());
	}

	/**
	 * Row 0's switch is looked up again on each call, so a rebuilt row is still found.
	 */
	private static Switch firstSwitch(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getChildAt(0).findViewById(R.id.Item_Switch);
	}

	@Test
	public void phoneBindingOnOffAndSilentEcuFlipsBack() {
		Host host = TestLink.linked(true);
		ActivityPhoneManage phone = open(ActivityPhoneManage.class);
		firstSwitch(phone, R.id.ListView_Phone_Manage).performClick();
		assertTrue(TestLink.toast("设置成功"));
		assertTrue(host.ecu.bindMode);
		assertEquals(1, host.app.m_isPhoneBind);
		// Binding also sends the phone's IMEI, so checkIMEI now succeeds.
		assertTrue(host.app.m_ble_com_api.checkIMEI());

		firstSwitch(phone, R.id.ListView_Phone_Manage).performClick();
		// Unbinding sets the app's flag to 2, not 0.
		assertTrue(Host.runUntil(() -> host.app.m_isPhoneBind == 2, 5000));
		assertFalse(host.ecu.bindMode);

		host.ecu.silent = true;
		firstSwitch(phone, R.id.ListView_Phone_Manage).performClick();
		assertTrue(TestLink.toast("设置失败，请检查通讯链路"));
		// Unanswered, the switch returns to unchecked.
		assertTrue(Host.runUntil(() -> !firstSwitch(phone, R.id.ListView_Phone_Manage).isChecked(), 2000));
	}

	@Test
	public void autoLockSwitchChangesEcuModeAndSilentEcuFlipsBack() {
		Host host = TestLink.linked(true);
		ActivityUserSetting setting = open(ActivityUserSetting.class);
		firstSwitch(setting, R.id.ListView_User_Setting).performClick();
		assertTrue(TestLink.toast("智能锁定模式修改成功"));
		assertTrue(host.ecu.autoLock);
		// The flag is zeroed by hand so that getEcuState is what sets it back to 1 from the ECU.
		host.app.m_isAutoLockOpened = 0;
		assertEquals(0, host.app.m_ble_com_api.getEcuState());
		assertEquals(1, host.app.m_isAutoLockOpened);

		host.ecu.silent = true;
		firstSwitch(setting, R.id.ListView_User_Setting).performClick();
		assertTrue(TestLink.toast("智能锁定模式修改失败"));
		// Here the switch was on, so with no answer it returns to checked.
		assertTrue(Host.runUntil(() -> firstSwitch(setting, R.id.ListView_User_Setting).isChecked(), 2000));
	}

	@Test
	public void vehicleInfoShowsEcuDataOrFailureToast() {
		Host host = TestLink.linked(true);
		ActivityVehicleInfo info = open(ActivityVehicleInfo.class);
		// The screen reads vehicle info when opened, polled until the software number appears; the
		// four fields are shown one per line.
		assertTrue(Host.runUntil(() -> text(info, R.id.text_vehicle_info).contains("SW010203"), 5000));
		assertEquals("软件版本：SW010203\nECU编号：ECU20260001\n车辆编号：测A12345\n运行记录：7",
				text(info, R.id.text_vehicle_info));
		host.ecu.silent = true;
		// A second screen opened with a silent ECU shows the read-failure toast.
		open(ActivityVehicleInfo.class);
		assertTrue(TestLink.toast("车辆信息读取失败"));
	}
}
