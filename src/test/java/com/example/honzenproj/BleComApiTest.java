/*
 * Drives each BleComApi command group over a link to EcuStandIn and checks up to three outcomes:
 * the ECU accepts, the ECU refuses (wrong code or logged out), and the ECU stays silent. link
 * builds a fresh Host through TestLink and keeps its ECU and API for the test. assertFrame
 * compares only the newest frame the ECU received with the expected bytes plus their XOR. The
 * int-returning calls use 0 for an answer that is accepted, 1 for a refusal and 2 for no answer.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.EcuStandIn;
import standin.Host;

/** Each command group of BleComApi through the ECU stand-in: accepted, refused, unanswered. */
@RunWith(RobolectricTestRunner.class)
public class BleComApiTest {
	private Host host;
	private EcuStandIn ecu;
	private BleComApi api;

	/**
	 * Each test calls this first; with logIn TestLink also saves the ECU's code as the default,
	 * and waits until the app has logged in on its own.
	 */
	private void link(boolean logIn) {
		host = TestLink.linked(logIn);
		ecu = host.ecu;
		api = host.app.m_ble_com_api;
	}

	/** The last frame the ECU got is these bytes and their XOR. */
	private void assertFrame(int... bytes) {
		byte[] expected = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++) {
			expected[i] = (byte) bytes[i];
			// The last slot starts at zero and collects the XOR of every byte; for example 0xF2,
			// 0xF9 gives the check byte 0x0B.
			expected[bytes.length] ^= expected[i];
		}
		// Only the newest frame is compared, so each assertFrame must follow right after the call
		// it checks.
		assertArrayEquals(expected, ecu.frames.get(ecu.frames.size() - 1));
	}

	@Test
	public void codeFrames() {
		link(false);
		assertEquals(1, api.sendPassWordCode(0, "000000"));
		// A short code is still sent, padded with zero bytes to six places.
		assertEquals(1, api.sendPassWordCode(0, "123"));
		assertFrame(0xF8, 0x10, '1', '2', '3', 0, 0, 0);
		assertEquals(0, api.sendPassWordCode(0, "123456"));
		assertFrame(0xF8, 0x10, '1', '2', '3', '4', '5', '6');
		// The first argument selects the code kind: with 8 the ECU refuses the login code and
		// accepts 888888, and the frame's second byte changes from 0x10 to 0xE0.
		assertEquals(1, api.sendPassWordCode(8, "123456"));
		assertEquals(0, api.sendPassWordCode(8, "888888"));
		assertFrame(0xF8, 0xE0, '8', '8', '8', '8', '8', '8');
		// silent makes the ECU stop answering, so the call gives up and returns 2.
		ecu.silent = true;
		assertEquals(2, api.sendPassWordCode(0, "123456"));
	}

	@Test
	public void simpleCommands() {
		link(false);
		// Clearing faults is refused before login and leaves the ECU's two faults, while
		// checkConnect needs no login.
		assertFalse(api.sendClearFaultCommand());
		assertEquals(2, ecu.faults);
		assertTrue(api.checkConnect());
		assertFrame(0xF2, 0xF9);
		api.sendPassWordCode(0, "123456");
		assertTrue(api.sendClearFaultCommand());
		assertFrame(0xF2, 0xF6);
		assertEquals(0, ecu.faults);
		assertTrue(api.sendLogOutCode());
		assertFrame(0xF2, 0x20);
		assertFalse(ecu.loggedIn);
		ecu.silent = true;
		assertFalse(api.checkConnect());
	}

	@Test
	public void modeCommands() {
		link(true);
		assertTrue(api.sendModifyLockMode(true));
		assertFrame(0xF3, 0x90, 0x01);
		assertTrue(ecu.autoLock);
		assertTrue(api.sendModifyBindMode(true));
		assertFrame(0xF3, 0xB0, 0x01);
		assertTrue(ecu.bindMode);
		assertTrue(api.sendLockCommand(false));
		assertFrame(0xF3, 0xD0, 0x02);
		api.sendLogOutCode();
		// After logout a mode change is refused and the ECU keeps its earlier setting.
		assertFalse(api.sendModifyLockMode(false));
		assertTrue(ecu.autoLock);
		ecu.silent = true;
		assertFalse(api.sendModifyBindMode(false));
	}

	@Test
	public void imeiFrames() {
		link(true);
		// Before the IMEI is sent the ECU does not know it, so checkIMEI is false.
		assertFalse(api.checkIMEI());
		assertTrue(api.sendPhoneIMEI());
		byte[] imei = Host.IMEI.getBytes();
		int[] expected = new int[17];
		expected[0] = 0xFD;
		expected[1] = 0xC0;
		// The frame carries the first 15 bytes of Host.IMEI after its two leading bytes.
		for (int i = 0; i < 15; i++) {
			expected[2 + i] = imei[i];
		}
		assertFrame(expected);
		assertTrue(api.checkIMEI());
		ecu.silent = true;
		assertFalse(api.checkIMEI());
		// With no IMEI in the app, sendPhoneIMEI returns false without sending, so the frame count
		// must not grow.
		host.app.phoneIMEI = null;
		int sent = ecu.frames.size();
		assertFalse(api.sendPhoneIMEI());
		assertEquals(sent, ecu.frames.size());
	}

	@Test
	public void parameterWrite() {
		link(true);
		assertTrue(api.sendModifiedParam(1600, 0x12, (byte) 0));
		// 1600 is sent low byte first as 0x40, 0x06 (0x0640 = 1600), ahead of the other arguments.
		assertFrame(0xF7, 0xF7, 0x40, 0x06, 0x12, 0x00, 0x00);
		assertEquals(1600, ecu.goalRpm);
		// With a flash flag of 0 only the running value changes; the ECU's flash value stays 1500
		// until a call passes 1.
		assertEquals(1500, ecu.flashRpm);
		assertTrue(api.sendModifiedParam(1700, 0x21, (byte) 1));
		assertEquals(1700, ecu.flashRpm);
		api.sendLogOutCode();
		// Refused when logged out and unanswered when silent; neither write changes goalRpm, which
		// stays 1700.
		assertFalse(api.sendModifiedParam(1800, 0, (byte) 0));
		ecu.silent = true;
		assertFalse(api.sendModifiedParam(1800, 0, (byte) 0));
		assertEquals(1700, ecu.goalRpm);
	}

	@Test
	public void controlWordA() {
		link(true);
		// Bit 3 goes out as 0x08, 0x00, low byte first.
		assertTrue(api.sendContrWordA(1 << 3));
		assertFrame(0xF4, 0xF8, 0x08, 0x00);
		// The learn-mode value reaches the app asynchronously, so the test polls for up to two
		// seconds.
		assertTrue(Host.runUntil(() -> host.app.u8IsLrnMode == 0x16, 2000));
		api.sendLogOutCode();
		assertFalse(api.sendContrWordA(1));
		ecu.silent = true;
		assertFalse(api.sendContrWordA(1));
		assertEquals(0x16, ecu.learnMode);
	}

	@Test
	public void stateQuery() {
		link(true);
		ecu.autoLock = true;
		ecu.bindMode = true;
		// The ECU's fields are seeded so the app's parse of the state reply can be checked field
		// by field.
		ecu.goalRpm = 0x8034;
		ecu.controlWordB = 0x5B;
		assertEquals(0, api.getEcuState());
		assertFrame(0xF2, 0xF2);
		MyApp app = host.app;
		assertEquals(2, app.m_isInLockState);
		assertEquals(1, app.m_isAutoLockOpened);
		assertEquals(1, app.m_isPhoneBind);
		assertEquals(0x8034, app.goalRpm);
		assertEquals("V1.02.03", app.version);
		assertEquals(3, app.runMode);
		assertEquals(2, app.controlMode);
		assertEquals(1, app.fastStopTime);
		assertEquals(1, app.isFastQiTing);
		api.sendLogOutCode();
		assertEquals(1, api.getEcuState());
		ecu.silent = true;
		assertEquals(2, api.getEcuState());
	}

	@Test
	public void vehicleDataSplitOverNotifications() {
		link(true);
		// The reply spans several notifications, so getVehicleInfo must gather all of them before
		// the four strings are set.
		assertEquals(0, api.getVehicleInfo());
		assertFrame(0xF2, 0xFF);
		assertEquals("测A12345", host.app.mStrVehicleNum);
		assertEquals("ECU20260001", host.app.mStrEcuNum);
		assertEquals("SW010203", host.app.mStrSoftwareNum);
		assertEquals("7", host.app.mStrRecord);
		ecu.silent = true;
		assertEquals(2, api.getVehicleInfo());
	}

	@Test
	public void frameWithBadCheckIsDroppedAndTheNextStillRead() throws Exception {
		link(false);
		// With the ECU silent, the only bytes the app sees are the ones injected below.
		ecu.silent = true;
		byte[] good = EcuStandIn.frame((byte) 0xFE, new byte[] {(byte) 0xFA});
		byte[] bad = good.clone();
		// Flipping one bit in byte 3 spoils the frame, so checkConnect finds no valid reply and
		// returns false.
		bad[3] ^= 0x01;
		assertFalse(checkConnectWhileEcuSends(bad));
		// Bad and good frames arrive in one notification; the app must drop the bad one and still
		// parse the good one after it.
		byte[] both = new byte[bad.length + good.length];
		System.arraycopy(bad, 0, both, 0, bad.length);
		System.arraycopy(good, 0, both, bad.length, good.length);
		assertTrue(checkConnectWhileEcuSends(both));
	}

	/**
	 * checkConnect blocks for its reply, so it runs on its own thread while the test injects the
	 * reply bytes and then takes the result.
	 */
	private boolean checkConnectWhileEcuSends(byte[] bytes) throws Exception {
		int sent = ecu.frames.size();
		FutureTask<Boolean> call = new FutureTask<>(api::checkConnect);
		new Thread(call).start();
		// Waiting for the frame count to grow makes sure the reply is injected only after
		// checkConnect has sent its request.
		Host.runUntil(() -> ecu.frames.size() > sent, 2000);
		ecu.notifyApp(bytes);
		return call.get();
	}

	@Test
	public void statePushReachesMeasurementsAndEvent() {
		link(false);
		// With varying off the pushed values stay fixed, so exact floats can be compared.
		ecu.varying = false;
		ecu.meas[0] = 2345;
		ecu.meas[9] = 41.5f;
		ecu.stateWord = 0x20;
		ecu.learnedNodes = 0x05;
		// The event is reset first so waitEvent reports a push arriving after this point.
		host.app.m_RxEcuStateEvent.resetEvent();
		// The push fills m_arrayList_meas without any request from the test, so the test polls for
		// it.
		assertTrue(Host.runUntil(() -> host.app.m_arrayList_meas.get(0).fValue == 2345f, 2000));
		assertTrue(host.app.m_RxEcuStateEvent.waitEvent(500));
		assertEquals(41.5f, host.app.m_arrayList_meas.get(9).fValue, 0);
		assertEquals(0x20, host.app.u32StateWord);
		assertEquals(0x05, host.app.u8StateWord);
		// Each push also broadcasts the update action.
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(it -> MyApp.ACTION_MEASURE_STATE_UPDATE_TEST.equals(it.getAction())));
	}

	@Test
	public void logInFromMainScreen() {
		link(false);
		EditText code = TestLink.main.findViewById(R.id.edit_login_main);
		code.setText("000000");
		TestLink.main.findViewById(R.id.button_login_main).performClick();
		// A wrong code shows the failure toast and leaves the app logged out.
		assertTrue(TestLink.toast("登录密码错误"));
		assertFalse(host.app.m_loginfo.isLogIn());

		code.setText("123456");
		TestLink.main.findViewById(R.id.button_login_main).performClick();
		// Login completes in the background; success saves the ECU address and code as the
		// defaults that TestLink's auto-login uses.
		assertTrue(Host.runUntil(() -> host.app.m_loginfo.isLogIn(), 5000));
		assertEquals(EcuStandIn.ADDR, host.app.mPreferences.getString("default_log_addr", null));
		assertEquals("123456", host.app.mPreferences.getString("default_log_code", null));
		assertEquals("已连接 ECU-0001，已登录",
				((TextView) TestLink.main.findViewById(R.id.text_state_main)).getText().toString());
	}
}
