/*
 * Lets the user connect to a remote TCP server, relays the server's data to the vehicle link, and
 * shows a live list of measurements. The link button's label decides the action: the connect label
 * starts ConnectThread, which opens the socket and the streams stored in MyApp, and the disconnect
 * label closes them. A successful connect, reported through mHandler, swaps the label, sets
 * app.isRemoteLinked and starts ThreadTcpipReceive, which forwards each chunk read from the server
 * to the BLE API. Separately, measureUpdateThread runs from onCreate to onDestroy, waits on the
 * ECU state event and has the handler redraw the list from app.m_arrayList_meas. The socket,
 * streams and link flag live in the application object, so they outlast this screen unless Back
 * closes them.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ActivitySetRemoteService extends Activity {

	private ActionBar mActionBar;

	private TextView mBarText;
	private ImageView mBarImage;
	private EditText mEditAddr;
	private EditText mEditPort;
	private Button mButtonLink;
	private ListView mListView;
	private MeasureListViewAdapter adapter;

	private String remoteAddr;
	private String remotePort;

	/**
	 * Message codes handled by mHandler on the UI thread.
	 */
	private static final int REMOTE_LINK_SUCCESS = 1;
	private static final int REMOTE_LINK_FAILURE = 2;
	private static final int LINK_TIMEOUT = 3;
	private static final int MSG_RECEIVED = 4;

	private ThreadTcpipReceive tcpip_receive_thread;
	private PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final MyApp app = (MyApp) getApplication();
		super.onCreate(savedInstanceState);

		// 设置ActionBar
		this.mActionBar = this.getActionBar();
		this.mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.mActionBar.setDisplayShowCustomEnabled(true);
		this.mActionBar.setCustomView(R.layout.back_title_info);
		this.mBarText = (TextView) this.mActionBar.getCustomView().findViewById(R.id.text_back_title);
		this.mBarText.setTextSize(20);
		this.mBarText.setText(this.getString(R.string.title_remote_help));
		this.mBarText.setTextColor(Color.rgb(255, 255, 255));
		this.mBarImage = (ImageView) this.mActionBar.getCustomView().findViewById(R.id.image_back_title);
		this.mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.setContentView(R.layout.activity_set_remote_service);

		// 保持app屏幕常亮
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
		}

		this.mButtonLink = (Button) this.findViewById(R.id.button_remote_service_link);
		this.mEditAddr = (EditText) this.findViewById(R.id.edit0_remote_service);
		this.mEditPort = (EditText) this.findViewById(R.id.edit1_remote_service);

		mListView = (ListView) findViewById(R.id.ListView_fragment1);
		adapter = new MeasureListViewAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(30, 30, 30));

		// The label comes from the shared flag, so reopening the screen while linked shows the
		// disconnect label.
		if (!app.isRemoteLinked) {
			mButtonLink.setText(this.getString(R.string.remote_help_btn0_name2));
		} else {// 已经连接
			mButtonLink.setText(this.getString(R.string.remote_help_btn0_name1));
		}

		mButtonLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String buttonText = mButtonLink.getText().toString();
				// Only the label text is read here, and it changes only in mHandler and in
				// cutConnect.
				if (buttonText.equals(getString(R.string.remote_help_btn0_name2)))
				{
					//进行连接
					ConnectThread con = new ConnectThread();
					con.start();
				} else if (buttonText.equals(getString(R.string.remote_help_btn0_name1)))
				{
					//对其断开进行操作
					cutConnect();
				}
			}
		});
		// Reset before the update thread below starts waiting on the same event.
		app.m_RxEcuStateEvent.resetEvent();

		meas_thread = new measureUpdateThread();
		meas_thread.start();
	}

	/**
	 * Checks the address and then the port, showing a tip for the first empty one; only when both
	 * are present are they stored in MyApp and committed to preferences under the
	 * remote_service_addr and remote_service_port keys.
	 */
	private void SetRemoteHandle() {
		MyApp app = (MyApp) getApplication();
		remoteAddr = mEditAddr.getText().toString();
		if (remoteAddr.equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip4), Toast.LENGTH_LONG).show();
		} else {
			remotePort = mEditPort.getText().toString();
			if (remotePort.equals("")) {
				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip5), Toast.LENGTH_LONG).show();
			} else {
				app.mStrRemoteAddr = remoteAddr;
				app.mStrRemotePort = remotePort;
				SharedPreferences.Editor mEditor = app.mPreferences.edit();
				mEditor.putString("remote_service_addr", remoteAddr);
				mEditor.putString("remote_service_port", remotePort);
				mEditor.commit();
				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip6), Toast.LENGTH_LONG).show();				
			}
		}
	}

	/**
	 * Closes the streams and socket only when a socket exists and is connected. Any exception
	 * shows a failure tip and returns with the flag true and the label unchanged. Closing the
	 * socket also makes the read blocked in ThreadTcpipReceive throw, which ends the relay.
	 */
	private void cutConnect() {
		final MyApp app = (MyApp) getApplication();
		try {
			if ((app.socket != null) && (app.socket.isConnected())) {
				app.dataInputStream.close();
				app.dataOutputStream.close();
				app.socket.close();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip8), Toast.LENGTH_SHORT).show();
			app.isRemoteLinked = true;
			return;
		}
		Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip7), Toast.LENGTH_SHORT).show();
		app.isRemoteLinked = false;
		mButtonLink.setText(getString(R.string.remote_help_btn0_name2));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 保持app屏幕常亮
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onDestroy() {
		// The update loop sees the cleared flag on its next check and exits.
		meas_thread.setStopState();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = true;
		final MyApp app = (MyApp) getApplication();
		if (keyCode == KeyEvent.KEYCODE_BACK)// 重写返回键事件
		{
			// When not linked, Back simply finishes. Otherwise a dialog asks first: OK closes the
			// streams and socket and clears the flag, while Cancel finishes and leaves the link
			// open in MyApp. Either way the key is consumed, because isDown stays true.
			if (!app.isRemoteLinked) {
				finish();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.remote_help_tip9))
						.setMessage(getString(R.string.remote_help_tip10))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								app.isRemoteLinked = false;
								try {
									app.dataInputStream.close();
									app.dataOutputStream.close();
									app.socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								finish();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}
		} else {
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

	private class ConnectThread extends Thread {

		public void run() {
			final MyApp app = (MyApp) getApplication();
			// 连接服务器
			String str_ip = mEditAddr.getText().toString();
			String str_port=mEditPort.getText().toString();
			try {
				// Any earlier socket is closed before a new one replaces it in MyApp.
				if ((app.socket != null) && (app.socket.isConnected())) {
					app.socket.close();
				}
				app.socket = new Socket();
				// 域名先解析为IP地址
				if (str_ip.equals("remote-service.example"))
				{
					try {
						InetAddress cumt = InetAddress.getByName("remote-service.example");
						str_ip=cumt.getHostAddress();
					} catch (UnknownHostException e) {
						e.printStackTrace();
						mHandler.obtainMessage(REMOTE_LINK_FAILURE).sendToTarget();
						return;
					}
				}
				// An empty or non-numeric port throws NumberFormatException, and a port outside 0
				// to 65535 throws IllegalArgumentException; both land in the catch below as a link
				// failure.
				SocketAddress sock_addr = new InetSocketAddress(str_ip, Integer.parseInt(str_port));
				// Waits at most 10000 ms; a timeout throws and is also reported as a failure.
				app.socket.connect(sock_addr, 10000);
				app.dataOutputStream = new DataOutputStream(app.socket.getOutputStream());
				app.dataInputStream = new DataInputStream(app.socket.getInputStream());
				mHandler.obtainMessage(REMOTE_LINK_SUCCESS).sendToTarget();
			} catch (Exception e) {
				mHandler.obtainMessage(REMOTE_LINK_FAILURE).sendToTarget();
				return;
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyApp app = (MyApp) getApplication();
			switch (msg.what) {
			case REMOTE_LINK_SUCCESS:

				Toast.makeText(getApplicationContext(),getString(R.string.remote_help_tip1) , Toast.LENGTH_SHORT).show();
				mButtonLink.setText(getString(R.string.remote_help_btn0_name1));
				app.isRemoteLinked=true;
				// A new relay thread starts on each successful connect and reads the streams that
				// ConnectThread just stored.
				tcpip_receive_thread = new ThreadTcpipReceive();
				tcpip_receive_thread.start();
				break;

			case REMOTE_LINK_FAILURE:

				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip2), Toast.LENGTH_SHORT).show();
				app.isRemoteLinked=false;
				break;

			case MSG_RECEIVED:
				adapter.notifyDataSetChanged();

				break;
			}
		}
	};

	/** Hands what the remote server sends to the ECU until the socket closes. */
	private class ThreadTcpipReceive extends Thread {
		@Override
		public void run() {
			MyApp app = (MyApp) getApplication();
			// With 127 bytes at most, n always fits a signed byte, so the cast below never wraps.
			// read returns -1 at end of stream, which stops the loop.
			byte[] buf = new byte[127];
			try {
				int n;
				while ((n = app.dataInputStream.read(buf)) > 0) {
					app.m_ble_com_api.sendAsyn(buf, (byte) n);
				}
			} catch (IOException e) {
				// the socket was closed: the relay ends
			}
		}
	}

	private measureUpdateThread meas_thread;

	private class measureUpdateThread extends Thread {
		/**
		 * volatile so the loop sees the write from onDestroy, which runs on the UI thread.
		 */
		private volatile boolean isRun = true;

		public void setStopState() {
			isRun = false;
		}

		@Override
		public void run() {
			MyApp app = (MyApp) getApplication();
			while (isRun) {
				// Each call waits briefly; only a signalled event posts a redraw, otherwise the
				// loop just checks isRun again.
				boolean waitRes = app.m_RxEcuStateEvent.waitEvent(1);

				if (waitRes) {
					mHandler.obtainMessage(MSG_RECEIVED).sendToTarget();
				}
			}
		}
	}

	private class MeasureListViewAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Captured when the adapter is built; getView fetches the application again but gets the
		 * same object.
		 */
		final MyApp app = (MyApp) getApplication();

		public MeasureListViewAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Row count follows the shared list whenever notifyDataSetChanged triggers a redraw.
			return app.m_arrayList_meas.size();// 列表内容
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			MyApp app = (MyApp) getApplication();

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_display, null);
				holder = new ItemViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.Item_Name_Disp);
				holder.value = (TextView) convertView.findViewById(R.id.Item_Value_Disp);
				holder.min = (TextView) convertView.findViewById(R.id.Item_Text0_Disp);
				holder.max = (TextView) convertView.findViewById(R.id.Item_Text1_Disp);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.Item_Progress_Disp);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			// Name and unit are joined with no separator.
			holder.name.setText(app.m_arrayList_meas.get(position).strName + app.m_arrayList_meas.get(position).strUnit);
			holder.min.setText(String.valueOf(app.m_arrayList_meas.get(position).fMin));
			holder.max.setText(String.valueOf(app.m_arrayList_meas.get(position).fMax));

			double dvalue = app.m_arrayList_meas.get(position).fValue;
			// The value is rounded half-up to two decimals, for example 3.14159 shows as 3.14 and
			// 2.5 shows as 2.50.
			BigDecimal bd = new BigDecimal(dvalue).setScale(2, BigDecimal.ROUND_HALF_UP);

			holder.value.setText(bd.toString());
			holder.value.setTextColor(Color.GREEN);

			holder.name.setTextSize(20f);
			holder.value.setTextSize(30f);

			holder.name.setTextColor(Color.WHITE);
			holder.min.setTextColor(Color.GRAY);
			holder.max.setTextColor(Color.GRAY);

			// The value's position within its range as a percentage, for example fMin 0, fMax 200
			// and fValue 50 give 25. It is clamped to 0 to 100, so fValue 250 gives 125 and shows
			// 100, and the int cast drops any fraction, so 37.9 shows 37.
			float prog = 100 * (app.m_arrayList_meas.get(position).fValue - app.m_arrayList_meas.get(position).fMin)
					/ (app.m_arrayList_meas.get(position).fMax - app.m_arrayList_meas.get(position).fMin);
			if (prog > 100) {
				prog = 100;
			}
			if (prog < 0) {
				prog = 0;
			}
			holder.progress.setProgress((int) prog);

			return convertView;
		}

		private class ItemViewHolder {
			TextView name;
			TextView value;
			TextView min;
			TextView max;
			ProgressBar progress;
		}
	}

	/**
	 * Redraws the measurement list whenever it receives a broadcast, whatever the intent holds.
	 */
	private class MsgReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	}

}
