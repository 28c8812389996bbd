/*
 * Connects as a GATT client to one device at a time, finds the serial service, turns on
 * notifications of its notify characteristic and keeps the write characteristic for outgoing
 * frames. A connection counts as ready only after the notification descriptor write completes.
 * That step records the device in MyApp and broadcasts the state change. A disconnect clears that
 * record and the log-in flag. Incoming notifications are appended to the shared receive buffer,
 * and m_RxEvent wakes the receive thread.
 */
package com.example.honzenproj;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Arrays;
import java.util.UUID;

/**
 * The GATT client of the ECU: one serial characteristic that takes the command frames and
 * notifies the ECU's bytes, which go to BleComApi.receiveBuf.
 */
public class BluetoothLeService extends Service {

	public static final UUID UUID_ECU_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_ECU_WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_ECU_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BleDevice mConnectingDevice;

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Starts connecting to the device; false when Bluetooth is off. */
	public boolean connect(BleDevice dev) {
		BluetoothAdapter adapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		if(adapter == null || !adapter.isEnabled()){
			return false;
		}
		// A previous GATT object is closed before it is replaced, so the service holds only one
		// client at a time.
		if(mBluetoothGatt != null){
			mBluetoothGatt.close();
		}
		mConnectingDevice = dev;
		// With autoConnect false this is a direct connection attempt; the outcome arrives later in
		// mGattCallback, so true only means the attempt started.
		mBluetoothGatt = adapter.getRemoteDevice(dev.m_str_addr).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if(mBluetoothGatt != null){
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Sends the first bytes of data as one characteristic write and does nothing until service
	 * discovery has found the write characteristic. It is synchronized so that setValue and
	 * writeCharacteristic from two callers do not interleave.
	 */
	public synchronized void WriteValue(byte[] data, byte bytes) {
		if(mWriteCharacteristic == null || mBluetoothGatt == null){
			return;
		}
		mWriteCharacteristic.setValue(Arrays.copyOf(data, bytes));
		mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			MyApp app = (MyApp)getApplication();
			if(newState == BluetoothProfile.STATE_CONNECTED){
				// The characteristics are only known once discovery completes in
				// onServicesDiscovered.
				gatt.discoverServices();
			}else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				// With the write characteristic cleared, WriteValue does nothing until the next
				// discovery.
				mWriteCharacteristic = null;
				app.m_cur_connect_ble_device = null;
				app.m_loginfo.m_isLogIn = false;
				gatt.close();
				broadcast(MyApp.ACTION_MAIN_BLE_STATE_UPDATE);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID_ECU_SERVICE);
			if(service == null){
				return;
			}
			// Notifications need both the local flag and the client configuration descriptor
			// written on the device; completion of that write drives onDescriptorWrite.
			BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_ECU_NOTIFY);
			gatt.setCharacteristicNotification(notify, true);
			mWriteCharacteristic = service.getCharacteristic(UUID_ECU_WRITE);
			BluetoothGattDescriptor config = notify.getDescriptor(UUID_CLIENT_CONFIG);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			MyApp app = (MyApp)getApplication();
			// The device becomes current only here, after notifications are on; the send thread
			// writes only while this field is non-null, so no frame goes out before replies can
			// come back.
			app.m_cur_connect_ble_device = mConnectingDevice;
			broadcast(MyApp.ACTION_MAIN_BLE_STATE_UPDATE);
			broadcast(MyApp.ACTION_WAIT_STOP);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BleComApi api = ((MyApp)getApplication()).m_ble_com_api;
			byte[] value = characteristic.getValue();
			// This runs on a Binder thread, so the bytes are only queued here and parsing is left
			// to the receive thread.
			api.receiveBuf.write(value, value.length);
			api.m_RxEvent.setEvent();
		}
	};
}
