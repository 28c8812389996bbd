// Stand-in for the engine's control unit (the ECU), which can't be had here: a plain device on
// Robolectric's Bluetooth LE shadows. It shows up in scans, accepts the GATT connection, answers
// each command frame from its own state, refuses wrong codes and commands before log-in, can go
// silent, and sends a state push with simulated values every 200 ms while connected.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.example.honzenproj.BluetoothLeService;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Builds the ECU's GATT service with its notify and write characteristics, and re-announces the
 * device to every LE scan callback each second. On each new connection it wraps the app's GATT
 * callback, so every characteristic write goes through onCommand. onCommand records the frame in
 * frames, drops it if the XOR check fails, and lets answer pick a reply by head byte and command
 * code. Replies go out as 0xFE frames and state pushes as 0xF6 frames, both split by notifyApp. To
 * change a code, a matching 0x30, 0x50 or 0x70 frame must come first and arm the following 0x40,
 * 0x60 or 0x80 frame.
 */
public class EcuStandIn {
	public static final String ADDR = "0C:1A:10:00:00:01";
	public static final String NAME = "ECU-0001";
	static final byte ACCEPT = (byte) 0xFA;
	static final byte REFUSE = (byte) 0xF9;

	// codes by kind: log-in, phone, manager (user admin), dealer, supplier
	public String logInCode = "123456";
	public String phoneCode = "654321";
	public String managerCode = "888888";
	public String dealerCode = "666666";
	public String supplierCode = "999999";
	public boolean loggedIn;
	public boolean autoLock;
	public boolean bindMode;
	public boolean locked;
	public String boundImei = "";
	public int goalRpm = 1500;
	public int controlWordB = 0x01;
	public int flashRpm = 1500;
	public int flashControlWordB = 0x01;
	public int controlWordA;
	public int faults = 2;
	public String version = "V1.02.03";
	public String vehicleNo = "测A12345";
	public String ecuNo = "ECU20260001";
	public String softwareNo = "SW010203";
	public byte record = 7;
	public byte learnMode;
	public byte learnedNodes;
	public int stateWord;
	/** No reply to any command while set; the pushes go on. */
	public volatile boolean silent;
	/** When false the pushes carry meas unchanged; when true the rpm wanders around goalRpm. */
	public boolean varying = true;
	public final float[] meas = {1500, 2, 10, -9, 12.6f, 35, 450, 2.5f, 70, 30};
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic notifyChar;
	private int tick;

	public EcuStandIn(Context context) {
		BluetoothAdapter adapter =
				((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDR);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		BluetoothGattService service =
				new BluetoothGattService(
						BluetoothLeService.UUID_ECU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notifyChar =
				new BluetoothGattCharacteristic(
						BluetoothLeService.UUID_ECU_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notifyChar.addDescriptor(
				new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG, 0));
		service.addCharacteristic(notifyChar);
		service.addCharacteristic(
				new BluetoothGattCharacteristic(
						BluetoothLeService.UUID_ECU_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		this.service = service;
		handler.post(this::advertise);
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** The radio link drops, as when the engine is switched off. */
	public void dropLink() {
		if (isConnected()) {
			shadowOf(gatt).notifyDisconnection(ADDR);
		}
	}

	private void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback cb :
				new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(device, -60, new byte[0]);
		}
		handler.postDelayed(this::advertise, 1000);
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		loggedIn = false;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyChar);
		app = shadow.getGattCallback();
		shadow.setGattCallback(
				new BluetoothGattCallback() {
					@Override
					public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
						app.onConnectionStateChange(g, status, newState);
					}

					@Override
					public void onServicesDiscovered(BluetoothGatt g, int status) {
						app.onServicesDiscovered(g, status);
					}

					@Override
					public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
						app.onDescriptorWrite(g, d, status);
					}

					@Override
					public void onCharacteristicWrite(
							BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
						app.onCharacteristicWrite(g, c, status);
						onCommand(c.getValue());
					}
				});
		handler.post(() -> shadow.notifyConnection(ADDR));
		handler.postDelayed(this::push, 200);
	}

	/** Sends bytes as notifications of at most 20 bytes each, never interleaved. */
	public synchronized void notifyApp(byte[] bytes) {
		for (int i = 0; i < bytes.length; i += 20) {
			byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
			notifyChar.setValue(chunk);
			app.onCharacteristicChanged(gatt, notifyChar, chunk);
		}
	}

	/** head, n, payload, XOR of all of them. */
	public static byte[] frame(byte head, byte[] payload) {
		byte[] f = new byte[payload.length + 3];
		f[0] = head;
		f[1] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 2, payload.length);
		for (int i = 0; i < f.length - 1; i++) {
			f[f.length - 1] ^= f[i];
		}
		return f;
	}

	private void push() {
		if (!isConnected()) {
			return;
		}
		tick++;
		if (varying) {
			meas[0] = goalRpm + (float) (30 * Math.sin(tick / 5.0));
		}
		ByteBuffer bb = ByteBuffer.allocate(47).order(ByteOrder.LITTLE_ENDIAN);
		for (float v : meas) {
			bb.putFloat(v);
		}
		bb.putInt(stateWord | (learnMode == 0x16 ? 0x10 : 0));
		bb.put(learnedNodes).put(learnMode).put((byte) 0);
		notifyApp(frame((byte) 0xF6, bb.array()));
		handler.postDelayed(this::push, 200);
	}

	private void onCommand(byte[] f) {
		frames.add(f);
		byte check = 0;
		for (byte b : f) {
			check ^= b;
		}
		if (silent || check != 0 || f.length < 3) {
			return;
		}
		byte[] reply = answer(f);
		if (reply != null) {
			notifyApp(frame((byte) 0xFE, reply));
		}
	}

	private static byte[] ok(boolean accepted) {
		return new byte[] {accepted ? ACCEPT : REFUSE};
	}

	private String codeArmedFor;

	private byte[] answer(byte[] f) {
		int head = f[0] & 0xff;
		int cc = f[1] & 0xff;
		if (head == 0xF8 && f.length == 9) {
			return ok(codeFrame(cc, new String(f, 2, 6)));
		}
		if (head == 0xF2 && cc == 0xF9) {
			return ok(true);
		}
		if (!loggedIn) {
			return ok(false);
		}
		if (head == 0xF2) {
			switch (cc) {
				case 0x20:
					loggedIn = false;
					return ok(true);
				case 0xF2:
					return stateReply();
				case 0xF6:
					faults = 0;
					return ok(true);
				case 0xFF:
					return vehicleReply();
				default:
					return ok(false);
			}
		}
		if (head == 0xF3 && f.length == 4 && (f[2] == 1 || f[2] == 2)) {
			boolean on = f[2] == 1;
			if (cc == 0x90) {
				autoLock = on;
			} else if (cc == 0xB0) {
				bindMode = on;
			} else if (cc == 0xD0) {
				locked = on;
			} else {
				return ok(false);
			}
			return ok(true);
		}
		if (head == 0xFD && f.length == 18) {
			String imei = new String(f, 2, 15);
			if (cc == 0xC0) {
				boundImei = imei;
				return ok(true);
			}
			return ok(cc == 0xF3 && imei.equals(boundImei));
		}
		if (head == 0xF7 && cc == 0xF7 && f.length == 8) {
			goalRpm = (f[2] & 0xff) | ((f[3] & 0xff) << 8);
			controlWordB = (f[4] & 0xff) | ((f[5] & 0xff) << 8);
			if (f[6] == 1) {
				flashRpm = goalRpm;
				flashControlWordB = controlWordB;
			}
			return ok(true);
		}
		if (head == 0xF4 && cc == 0xF8 && f.length == 5) {
			controlWordA = (f[2] & 0xff) | ((f[3] & 0xff) << 8);
			if ((controlWordA & 0x01) != 0) {
				goalRpm = flashRpm;
				controlWordB = flashControlWordB;
				learnMode = 0;
			}
			if ((controlWordA & 0x08) != 0) {
				learnMode = 0x16;
			}
			return ok(true);
		}
		return ok(false);
	}

	private boolean codeFrame(int cc, String code) {
		switch (cc) {
			case 0x10:
				loggedIn = code.equals(logInCode);
				return loggedIn;
			case 0x30:
			case 0x50:
			case 0x70:
				codeArmedFor = code.equals(codeOf(cc)) ? code : null;
				return codeArmedFor != null;
			case 0x40:
			case 0x60:
			case 0x80:
				if (codeArmedFor == null || !codeArmedFor.equals(codeOf(cc - 0x10))) {
					return false;
				}
				if (cc == 0x40) logInCode = code;
				if (cc == 0x60) phoneCode = code;
				if (cc == 0x80) managerCode = code;
				codeArmedFor = null;
				return true;
			case 0xA0:
				return code.equals(phoneCode);
			case 0xE0:
				return loggedIn && code.equals(managerCode);
			case 0xF0:
				return loggedIn && code.equals(dealerCode);
			case 0xF1:
				return loggedIn && code.equals(supplierCode);
			default:
				return false;
		}
	}

	private String codeOf(int cc) {
		return cc == 0x30 ? logInCode : cc == 0x50 ? phoneCode : managerCode;
	}

	private byte[] stateReply() {
		byte[] r = new byte[14];
		r[0] = ACCEPT;
		r[1] = (byte) ((locked ? 1 : 0) | (autoLock ? 2 : 0) | (bindMode ? 8 : 0));
		r[2] = (byte) goalRpm;
		r[3] = (byte) (goalRpm >> 8);
		System.arraycopy(version.getBytes(), 0, r, 4, 8);
		r[12] = (byte) controlWordB;
		r[13] = (byte) faults;
		return r;
	}

	private byte[] vehicleReply() {
		byte[] r = new byte[50];
		Charset gb = Charset.forName("gb2312");
		put(r, 0, vehicleNo.getBytes(gb), 20);
		put(r, 20, ecuNo.getBytes(gb), 20);
		r[40] = record;
		put(r, 42, softwareNo.getBytes(gb), 8);
		return r;
	}

	private static void put(byte[] dst, int at, byte[] src, int width) {
		System.arraycopy(src, 0, dst, at, Math.min(width, src.length));
	}
}
