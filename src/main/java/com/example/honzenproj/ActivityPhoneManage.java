/*
 * Shows a single-row settings list whose switch turns phone-to-vehicle binding on or off over the
 * BLE link held in the application object. A click records the switch's new checked value in the
 * activity field state, disables the switch and starts bindModeModifyThread, which sends the
 * commands and reports back through mHandler on the UI thread. On success the handler writes the
 * shared binding flag in MyApp, redraws the row from that flag and broadcasts a BLE state update.
 * On failure it only redraws, so the switch returns to the stored flag. A full wake lock is held
 * from onResume to onPause.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityPhoneManage extends Activity {

	private ActionBar mActionBar;

	private ImageView mBarImage;
	private TextView mBarText;

	ListView mListView;

	private PhoneManageListViewAdapter adapter;

	/**
	 * Message codes posted by bindModeModifyThread and handled by mHandler on the UI thread.
	 */
	private static final int MODIFY_FAILURE = 1;
	private static final int MODIFY_SUCCESS = 2;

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

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyApp app = (MyApp) getApplication();
			switch (msg.what) {
			case MODIFY_FAILURE:
				// app.m_isPhoneBind is left unchanged, so the redraw puts the switch back where it
				// was and getView enables it again.
				adapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), "设置失败，请检查通讯链路", Toast.LENGTH_SHORT).show();
				break;
			case MODIFY_SUCCESS:
				// Uses the value that the thread sent. 1 marks the phone bound and 2 marks it
				// unbound.
				if ((Boolean) msg.obj) {
					app.m_isPhoneBind = 1;
				} else {
					app.m_isPhoneBind = 2;
				}
				adapter.notifyDataSetChanged();
				{
					// Announces the new binding state to any receiver registered for this action.
					Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
					sendBroadcast(intent);
				}

				Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Written by the switch click on the UI thread, then taken by the bindModeModifyThread that the
	 * click starts.
	 */
	private boolean state;

	private PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置ActionBar
		this.mActionBar = this.getActionBar();
		this.mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.mActionBar.setDisplayShowCustomEnabled(true);
		this.mActionBar.setCustomView(R.layout.back_title_info);
		this.mBarText = (TextView) this.mActionBar.getCustomView().findViewById(R.id.text_back_title);
		this.mBarText.setTextSize(20);
		this.mBarText.setText("手机绑定管理");
		this.mBarImage = (ImageView) this.mActionBar.getCustomView().findViewById(R.id.image_back_title);
		this.mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.setContentView(R.layout.activity_phone_manager);

		// 保持app屏幕常亮
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			// Created once here, then acquired in onResume and released in onPause; if no
			// PowerManager is returned, both of those calls are skipped.
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
		}

		this.mListView = (ListView) this.findViewById(R.id.ListView_Phone_Manage);
		this.adapter = new PhoneManageListViewAdapter(this);
		mListView.setAdapter(adapter);
	}

	private class PhoneManageListViewAdapter extends BaseAdapter {
		private Context mContext;

		public PhoneManageListViewAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Only position 0 exists, so getView only ever fills the binding row.
			return 1;// 列表内容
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
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image_text_text_switch, null);
				holder = new ItemViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.Item_Name);
				holder.note = (TextView) convertView.findViewById(R.id.Item_Note);
				holder.image = (ImageView) convertView.findViewById(R.id.Item_Image);
				holder.switcher = (Switch) convertView.findViewById(R.id.Item_Switch);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			if (position == 0) {
				holder.name.setText("手机与车辆绑定");
				holder.note.setText("建议开启以提高安全性");

				// Any value other than 1 shows the switch off, for example 2 after a successful
				// unbind.
				if (app.m_isPhoneBind == 1) {
					holder.switcher.setChecked(true);
				} else {
					holder.switcher.setChecked(false);
				}
			}
			holder.name.setTextSize(15f);
			holder.note.setTextColor(Color.GRAY);
			// Re-enabling here undoes the disable in onClick once either handler case calls
			// notifyDataSetChanged.
			holder.switcher.setEnabled(true);
			// A fresh listener is attached on every redraw so that it carries the row's position.
			holder.switcher.setOnClickListener(new lvSwitchListener(position));

			return convertView;
		}

		class lvSwitchListener implements View.OnClickListener {
			private int position;

			lvSwitchListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				// v is the switch itself, and findViewById on a view returns that view when its
				// own id matches.
				Switch swi = (Switch) v.findViewById(R.id.Item_Switch);
				// By the time onClick runs, isChecked already holds the toggled value, so it is
				// the state being requested.
				state = swi.isChecked();
				// The switch stays off until the result redraws the row, so sends never overlap.
				swi.setEnabled(false);
				switch (position) {
				case 0:
					bindModeModifyThread modifyThread = new bindModeModifyThread();
					modifyThread.start();
					break;
				}
			}
		}

		private class ItemViewHolder {
			TextView name;
			TextView note;
			ImageView image;
			Switch switcher;
		}
	}

	private class bindModeModifyThread extends Thread {
		/**
		 * The field initializer copies the outer value when the thread is built on the UI thread,
		 * so a later write cannot change what this run sends.
		 */
		private final boolean state = ActivityPhoneManage.this.state;

		@Override
		public void run() {
			MyApp app = (MyApp) getApplication();
			// Unbinding needs one command. Binding first sends the phone IMEI and then sets the
			// bind mode, and the mode is sent only if the IMEI send succeeded.
			if (!state) {
				boolean res = app.m_ble_com_api.sendModifyBindMode(false);
				if (!res) {
					mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
				} else {
					// state is boxed into msg.obj, and the handler unboxes it to choose 1 or 2.
					mHandler.obtainMessage(MODIFY_SUCCESS, state).sendToTarget();
				}
			} else {
				boolean res = app.m_ble_com_api.sendPhoneIMEI();
				if (!res) {
					mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
				} else {
					if (!app.m_ble_com_api.sendModifyBindMode(true)) {
						mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
					} else {
						mHandler.obtainMessage(MODIFY_SUCCESS, state).sendToTarget();
					}
				}
			}
		}
	}
}
