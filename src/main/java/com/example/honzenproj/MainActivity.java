/*
 * Runs a BLE scan while this screen lives, adding each new address to MyApp's visible list. When
 * the saved default device appears, it starts a connection and shows ActivityDaoJingShi meanwhile.
 * The log-in button sends a six-character code through BleComApi on a worker thread. The result
 * returns as a Handler message, which sets the log-in flag, saves the address and code, and
 * broadcasts a state update. MsgReceiver handles that update and the end of the waiting screen: it
 * refreshes the status text and logs in again with the saved code when the same device reconnects.
 */
package com.example.honzenproj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main screen: the ECUs in range, the log-in code, the trip meter and the ways to the other
 * screens. It connects to the default device when a scan sees it.
 */
public class MainActivity extends FragmentActivity {

	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_FAILURE = 1;
	private static final int LOGIN_TIMEOUT = 2;

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mBleListAdapter;
	private TextView mTextState;
	private EditText mEditCode;
	private MsgReceiver msgReceiver;
	private boolean mIsConnecting = false;
	private boolean mIsLoggingIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An Intent with "exit" true finishes this screen at once; onNewIntent does the same when
		// the activity is already running.
		if(getIntent().getBooleanExtra("exit", false)){
			finish();
			return;
		}
		final MyApp app = (MyApp)getApplication();
		setContentView(R.layout.activity_main);

		app.phoneIMEI = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		mTextState = (TextView)findViewById(R.id.text_state_main);
		mEditCode = (EditText)findViewById(R.id.edit_login_main);

		ListView listView = (ListView)findViewById(R.id.list_ble_main);
		mBleListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(mBleListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions match m_VisibleBleList because refreshBleList adds one row per
				// device in the same order.
				BleDevice dev = app.m_VisibleBleList.get(position);
				Intent it = new Intent(MainActivity.this, ActivityVisibleBleManage.class);
				it.putExtra("str_paired_ble_addr", dev.m_str_addr);
				it.putExtra("str_paired_ble_name", dev.m_str_name);
				startActivity(it);
			}
		});
		refreshBleList();

		findViewById(R.id.button_login_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = mEditCode.getText().toString();
				// The length is checked before the connection, so a wrong length gets its own
				// message even when nothing is connected.
				if(code.length() != 6){
					Toast.makeText(getApplicationContext(), "登录密码长度必须为6位", Toast.LENGTH_SHORT).show();
				}else if(app.m_cur_connect_ble_device == null){
					Toast.makeText(getApplicationContext(), "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
				}else{
					logIn(code);
				}
			}
		});
		openOnClick(R.id.button_emerg_main, ActivityEmerg.class);
		openOnClick(R.id.button_phone_main, ActivityPhoneManage.class);
		openOnClick(R.id.button_setting_main, ActivityUserSetting.class);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if(savedInstanceState == null){
			getSupportFragmentManager().beginTransaction().add(R.id.frame_measure4_main, new FragmentMeasure4()).commit();
		}

		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyApp.ACTION_MAIN_BLE_STATE_UPDATE);
		intentFilter.addAction(ActivityDaoJingShi.ACTION_DAO_JI_SHI_END);
		registerReceiver(msgReceiver, intentFilter);

		mBluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// When Bluetooth is off, the user is asked to enable it and no scan starts in this
		// onCreate.
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}else{
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		updateState();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent.getBooleanExtra("exit", false)){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// msgReceiver is null only when onCreate returned early for the exit extra, so the cleanup
		// is skipped in that case; otherwise destroying this screen also drops the GATT link.
		if(msgReceiver != null){
			unregisterReceiver(msgReceiver);
			if(mBluetoothAdapter != null){
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			MyApp app = (MyApp)getApplication();
			if(app.mBluetoothLeService != null){
				app.mBluetoothLeService.disconnect();
			}
		}
		super.onDestroy();
	}

	private void openOnClick(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}

	private void refreshBleList() {
		MyApp app = (MyApp)getApplication();
		mBleListAdapter.clear();
		for(BleDevice dev : app.m_VisibleBleList){
			mBleListAdapter.add(dev.m_str_name + "\n" + dev.m_str_addr);
		}
	}

	private void updateState() {
		MyApp app = (MyApp)getApplication();
		if(app.m_cur_connect_ble_device == null){
			mTextState.setText("未连接");
		}else if(!app.m_loginfo.isLogIn()){
			mTextState.setText("已连接 " + app.m_cur_connect_ble_device.m_str_name + "，未登录");
		}else{
			mTextState.setText("已连接 " + app.m_cur_connect_ble_device.m_str_name + "，已登录");
		}
	}

	/**
	 * The flag blocks a second log-in while one is running; mHandler clears it whatever the
	 * result.
	 */
	private void logIn(final String code) {
		if(mIsLoggingIn){
			return;
		}
		mIsLoggingIn = true;
		new Thread() {
			public void run() {
				MyApp app = (MyApp)getApplication();
				// sendPassWordCode blocks, so it runs off the UI thread. Its int result becomes
				// msg.what, and only the three LOGIN_ values produce a message; any other value
				// shows nothing.
				int res = app.m_ble_com_api.sendPassWordCode(0, code);
				mHandler.obtainMessage(res, code).sendToTarget();
			}
		}.start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyApp app = (MyApp)getApplication();
			mIsLoggingIn = false;
			switch(msg.what){
			case LOGIN_SUCCESS:
				// If the device disconnected during the wait, success is ignored because there is
				// nothing left to be logged in to.
				if(app.m_cur_connect_ble_device == null){
					break;
				}
				app.m_loginfo.m_isLogIn = true;
				SharedPreferences.Editor mEditor = app.mPreferences.edit();
				mEditor.putString("default_log_addr", app.m_cur_connect_ble_device.m_str_addr);
				mEditor.putString("default_log_code", (String)msg.obj);
				mEditor.commit();
				// MsgReceiver gets this broadcast and refreshes the status text; since isLogIn is
				// now true, it does not start another log-in.
				sendBroadcast(new Intent(MyApp.ACTION_MAIN_BLE_STATE_UPDATE));
				Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_FAILURE:
				Toast.makeText(getApplicationContext(), "登录密码错误", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_TIMEOUT:
				Toast.makeText(getApplicationContext(), "登录超时，请检查通讯链路", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results are posted to the UI thread because onDeviceSeen changes the adapter
			// and the shared device list.
			runOnUiThread(new Runnable() {
				public void run() {
					onDeviceSeen(device.getAddress(), device.getName());
				}
			});
		}
	};

	private void onDeviceSeen(String addr, String name) {
		MyApp app = (MyApp)getApplication();
		BleDevice seen = null;
		// Devices are matched by address, so each address appears once and keeps the first name it
		// was seen with.
		for(BleDevice dev : app.m_VisibleBleList){
			if(dev.m_str_addr.equals(addr)){
				seen = dev;
			}
		}
		if(seen == null){
			// A null name is stored as an empty string, so a list row never shows null.
			seen = new BleDevice(addr, name == null ? "" : name);
			app.m_VisibleBleList.add(seen);
			refreshBleList();
		}
		// A connection starts only for the default address, only while nothing is connected, no
		// attempt is pending and the service is bound. mIsConnecting stays true until the waiting
		// screen ends.
		if(app.m_default_ble_device != null && app.m_default_ble_device.m_str_addr.equals(addr)
				&& app.m_cur_connect_ble_device == null && !mIsConnecting && app.mBluetoothLeService != null){
			mIsConnecting = true;
			startActivity(new Intent(this, ActivityDaoJingShi.class));
			app.mBluetoothLeService.connect(seen);
		}
	}

	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyApp app = (MyApp)getApplication();
			// The end of the waiting screen closes the pending attempt; if there is still no
			// current device, the connection counts as failed.
			if(ActivityDaoJingShi.ACTION_DAO_JI_SHI_END.equals(intent.getAction())){
				mIsConnecting = false;
				if(app.m_cur_connect_ble_device == null){
					Toast.makeText(getApplicationContext(), "蓝牙设备连接失败", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			updateState();
			//log in by itself to the device that the last log-in was made to
			if(app.m_cur_connect_ble_device != null && !app.m_loginfo.isLogIn()
					&& app.m_cur_connect_ble_device.m_str_addr.equals(app.mPreferences.getString("default_log_addr", ""))){
				// logIn ignores this while another log-in is running, so repeated state broadcasts
				// start at most one attempt at a time.
				logIn(app.mPreferences.getString("default_log_code", ""));
			}
		}
	}
}
