/*
 * Loads the saved default device from preferences, creates the ten measurement items, starts the
 * send and receive threads and binds BluetoothLeService, whose instance arrives later through the
 * ServiceConnection. Commands go from BleComApi through m_TxEvent to the send thread, which writes
 * the frame and waits on m_Rx2TxEvent. The receive thread drains receiveBuf, rebuilds frames and
 * sets that event when a reply lands in m_receiObj. State frames update the measurement items and
 * state words instead, announced by m_RxEcuStateEvent and a broadcast.
 */
package com.example.honzenproj;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The application: state shared by all screens, the ECU command API and the two threads behind
 * it. The send thread writes one command frame per m_TxEvent and waits for the reply; the
 * receive thread reassembles the frames that the ECU notifies.
 */
public class MyApp extends Application {

	public static final String ACTION_MAIN_BLE_STATE_UPDATE = "com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE";
	public static final String ACTION_MEASURE_STATE_UPDATE_TEST = "com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE_TEST";
	public static final String ACTION_WAIT_STOP = "com.example.honzenproj.ACTION_WAIT_STOP";

	static final int REPLY_TIMEOUT_MS = 2000;
	static final byte HEAD_REPLY = (byte)0xFE;
	static final byte HEAD_STATE = (byte)0xF6;

	public BleComApi m_ble_com_api;
	public BluetoothLeService mBluetoothLeService;
	public SharedPreferences mPreferences;

	public BleDevice m_cur_connect_ble_device;
	public BleDevice m_default_ble_device;
	public ArrayList<BleDevice> m_VisibleBleList = new ArrayList<BleDevice>();
	public String m_default_share_ble_addr = "";
	public LogInfo m_loginfo = new LogInfo();

	public ArrayList<MeasureItem> m_arrayList_meas = new ArrayList<MeasureItem>();
	public Event m_RxEcuStateEvent = new Event();
	public int u32StateWord;
	public byte u8StateWord;
	public byte u8IsLrnMode;
	public byte u8AppMode = 0;

	public int goalRpm;
	public String version = "";
	public byte runMode;
	public byte controlMode;
	public byte fastStopTime;
	public byte isFastQiTing;
	public byte m_isInLockState;
	public byte m_isAutoLockOpened;
	public byte m_isPhoneBind;

	public String mStrVehicleNum = "";
	public String mStrEcuNum = "";
	public String mStrSoftwareNum = "";
	public String mStrRecord = "";
	public String phoneIMEI;

	public boolean isRemoteLinked = false;
	public Socket socket;
	public DataInputStream dataInputStream;
	public DataOutputStream dataOutputStream;
	public String mStrRemoteAddr;
	public String mStrRemotePort;

	@Override
	public void onCreate() {
		super.onCreate();

		mPreferences = getSharedPreferences("honzenproj", Context.MODE_PRIVATE);
		String addr = mPreferences.getString("default_device_addr", "");
		if(!addr.equals("")){
			m_default_ble_device = new BleDevice(addr, mPreferences.getString("default_device_name", ""));
		}
		m_default_share_ble_addr = mPreferences.getString("default_share_ble_addr", "");

		m_arrayList_meas.add(new MeasureItem("发动机转速", "r/min", 0, 15000));
		m_arrayList_meas.add(new MeasureItem("节气门开度", "%", 0, 100));
		m_arrayList_meas.add(new MeasureItem("喷油量", "mg", 0, 100));
		m_arrayList_meas.add(new MeasureItem("点火角", "°", -30, 60));
		m_arrayList_meas.add(new MeasureItem("电瓶电压", "V", 0, 20));
		m_arrayList_meas.add(new MeasureItem("进气压力", "kPa", 0, 120));
		m_arrayList_meas.add(new MeasureItem("进气含氧量", "mV", 0, 1000));
		m_arrayList_meas.add(new MeasureItem("喷油脉宽", "ms", 0, 20));
		m_arrayList_meas.add(new MeasureItem("发动机温度", "℃", -40, 150));
		m_arrayList_meas.add(new MeasureItem("进气温度", "℃", -40, 150));

		// The API object must exist before the threads start, since each thread reads
		// m_ble_com_api once at the top of run.
		m_ble_com_api = new BleComApi(this);
		new BleSendThread().start();
		new BleReceiveThread().start();

		// mBluetoothLeService stays null until the bind completes; the send thread and
		// MainActivity check it before use.
		bindService(new Intent(this, BluetoothLeService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBluetoothLeService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/** Writes each command frame once; the result is 2 only when its reply came in time. */
	private class BleSendThread extends Thread {
		public void run() {
			BleComApi api = m_ble_com_api;
			while(true){
				api.m_TxEvent.waitEvent();
				// Clearing m_Rx2TxEvent before the write discards an earlier reply, so only a
				// reply that follows this frame ends the wait.
				api.m_Rx2TxEvent.resetEvent();
				if(m_cur_connect_ble_device != null && mBluetoothLeService != null){
					// Without a device or a bound service, the frame is skipped, and
					// m_SendFuncEvent below still wakes the caller.
					mBluetoothLeService.WriteValue(api.m_sendObj.m_Data, (byte)api.m_sendObj.m_DataBytes);
					if(api.m_Rx2TxEvent.waitEvent(REPLY_TIMEOUT_MS)){
						api.m_ResFromSendThread = 2;
					}
				}
				boolean replied = (api.m_ResFromSendThread == 2);
				// Wakes the caller waiting in BleComApi once this command is finished, whether or
				// not a reply came.
				api.m_SendFuncEvent.setEvent();
				//the caller reads m_receiObj before the next reply may replace it
				if(replied){
					// Waits at most REPLY_TIMEOUT_MS; if m_RxWaitEvent is never set, the loop
					// takes the next command after that.
					api.m_RxWaitEvent.waitEvent(REPLY_TIMEOUT_MS);
				}
			}
		}
	}

	/** Frames are head, n, n payload bytes and the XOR of all of them; a bad check drops one. */
	private class BleReceiveThread extends Thread {
		/**
		 * Holds the frame being built, and m_len counts its bytes so far, with 0 meaning a head
		 * byte is awaited. The largest frame is 255 + 3 = 258 bytes, which fits in 512.
		 */
		private byte[] m_frame = new byte[512];
		private int m_len = 0;

		public void run() {
			BleComApi api = m_ble_com_api;
			byte[] chunk = new byte[256];
			while(true){
				api.m_RxEvent.waitEvent();
				int n;
				// One auto-reset m_RxEvent may stand for several notifications, so the buffer is
				// drained in 256-byte chunks until it is empty.
				while((n = api.receiveBuf.read(chunk)) > 0){
					if(isRemoteLinked){
						sendToRemote(chunk, n);
					}
					for(int i = 0; i < n; i++){
						parseByte(chunk[i]);
					}
				}
			}
		}

		private void parseByte(byte b) {
			// Bytes outside a frame are skipped until one of the two head values appears, which
			// resynchronises the stream after a dropped frame.
			if(m_len == 0 && b != HEAD_REPLY && b != HEAD_STATE){
				return;
			}
			m_frame[m_len++] = b;
			// The length byte is read unsigned, and a frame is complete at n + 3 bytes. For
			// example, head, 2, a, b and check make 5 bytes, where check must equal head ^ 2 ^ a ^
			// b.
			if(m_len >= 2 && m_len == (m_frame[1]&0xff) + 3){
				byte check = 0;
				for(int i = 0; i < m_len - 1; i++){
					check ^= m_frame[i];
				}
				if(check == m_frame[m_len - 1]){
					onFrame(m_frame[0], m_frame[1]&0xff);
				}
				// The count resets after both good and bad frames, so the next byte must again be
				// a head.
				m_len = 0;
			}
		}

		private void onFrame(byte head, int n) {
			BleComApi api = m_ble_com_api;
			if(head == HEAD_REPLY){
				// Copies the n payload bytes after the two-byte header; m_receiObj.m_Data must
				// hold at least n bytes.
				System.arraycopy(m_frame, 2, api.m_receiObj.m_Data, 0, n);
				api.m_receiObj.m_DataBytes = n;
				api.m_Rx2TxEvent.setEvent();
			}else{
				// slice makes offsets start at the payload. Ten little-endian floats at 0 to 36
				// fill the measurement items in list order, followed by an int at 40 and bytes at
				// 44 and 45. A state payload therefore needs at least 46 bytes.
				ByteBuffer bb = ByteBuffer.wrap(m_frame, 2, n).slice().order(ByteOrder.LITTLE_ENDIAN);
				for(int i = 0; i < 10; i++){
					m_arrayList_meas.get(i).fValue = bb.getFloat(i*4);
				}
				u32StateWord = bb.getInt(40);
				u8StateWord = bb.get(44);
				u8IsLrnMode = bb.get(45);
				m_RxEcuStateEvent.setEvent();
				sendBroadcast(new Intent(ACTION_MEASURE_STATE_UPDATE_TEST));
			}
		}

		private void sendToRemote(byte[] data, int n) {
			BleComApi api = m_ble_com_api;
			// Bytes for the remote link pass through receiveBufToRemote, and as many as were read
			// go to dataOutputStream. A write error is printed and local parsing carries on.
			api.receiveBufToRemote.write(data, n);
			byte[] out = new byte[n];
			int m = api.receiveBufToRemote.read(out);
			try {
				dataOutputStream.write(out, 0, m);
				dataOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
