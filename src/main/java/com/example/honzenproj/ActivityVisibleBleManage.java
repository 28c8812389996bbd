/*
 * Shows one BLE device, passed in through the intent extras str_paired_ble_addr and
 * str_paired_ble_name, as a three-row list: name, address and a check box that makes it the
 * default device. Checking the box looks the address up in MyApp.m_VisibleBleList, stores the
 * match as m_default_ble_device and saves its address and name to the app preferences; unchecking
 * clears both. The box is redrawn from m_default_ble_device each time its row binds. A wake lock
 * is held from onResume to onPause.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityVisibleBleManage extends Activity{

	private PowerManager.WakeLock mWakeLock;
	
	ListView mListView;
	
	/**
	 * Name and address of the shown device; the address is the key matched against the visible
	 * list and the current default.
	 */
	String pairedBleName;
	String pairedBleAddr;
	BluetoothDevice pairedBleDev;
	
	private PairedBleManageListViewAdapter adapter;
	//TitleBar
	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;
	
	@Override
    protected void onResume() {
		super.onResume();
		if(mWakeLock != null){
			mWakeLock.acquire();
		}
	}     
	@Override
    protected void onPause() {
		super.onPause();
		if(mWakeLock != null){
			mWakeLock.release();
		}
	}  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_visible_ble));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		setContentView(R.layout.paired_ble_managel);
		
	    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    if (powerManager != null) {
	    	mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");     
	    }	
		
		//get the selected device from the intent
		Intent intent  = getIntent();
		Bundle bundle = intent.getExtras();
		
		pairedBleAddr = bundle.getString("str_paired_ble_addr");
		pairedBleName = bundle.getString("str_paired_ble_name");
		
		mListView = (ListView)findViewById(R.id.ListView_Paired_Ble_Manage);
		adapter = new PairedBleManageListViewAdapter(this);
		mListView.setAdapter(adapter);
		
		// Dark list background that goes with the white title text and white row names.
		mListView.setBackgroundColor(Color.rgb(30,30,30));
	}
	
	private class PairedBleManageListViewAdapter extends BaseAdapter{

		/**
		 * Set when the adapter is constructed in onCreate, once the Application object is
		 * available.
		 */
		final MyApp app = (MyApp)getApplication();
		private Context mContext;
		public PairedBleManageListViewAdapter(Context context){
			mContext = context;	
		}
		
		@Override
		public int getCount() {
			// Three rows: 0 shows the name, 1 the address, 2 the default-device check box.
			return 3;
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
			ItemViewHolder holder;
			
			// A new row inflates the layout once and keeps its child views in a holder set as the
			// tag; a recycled row takes that holder back.
			if(convertView == null){
				
				View itemView = null;

			    LayoutInflater mInflater = LayoutInflater.from(mContext);      //从Context中获取LayoutInflater对象	
			    itemView = mInflater.inflate(R.layout.item_text_text_check, null);		
			    
				holder = new ItemViewHolder();
				holder.name = (TextView)itemView.findViewById(R.id.Item_Name);
				holder.note = (TextView)itemView.findViewById(R.id.Item_Note);
				holder.check = (CheckBox)itemView.findViewById(R.id.Item_Check);
				itemView.setTag(holder);
				convertView = itemView;
			}
			else{
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			if(position == 0){
				holder.name.setText(getString(R.string.title_visible_name));
				holder.note.setText(pairedBleName);
				// Visibility is set on every row, hidden here and shown on row 2, because a
				// recycled row may arrive with either setting.
				holder.check.setVisibility(View.GONE);
			}
			else if(position == 1){
				holder.name.setText(getString(R.string.title_visible_addr));
				holder.note.setText(pairedBleAddr);
				holder.check.setVisibility(View.GONE);
			}
			else if(position == 2){
				holder.name.setText(getString(R.string.title_visible_func));
				holder.note.setText(getString(R.string.title_visible_func_note));
				holder.check.setVisibility(View.VISIBLE);
				// Checked only when a default exists and its address equals this one; a null
				// default leaves the box unchecked.
				holder.check.setChecked((app.m_default_ble_device != null)&&(app.m_default_ble_device.m_str_addr.equals(pairedBleAddr)));
				//为当前行Check添加监听器
				holder.check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox  check = (CheckBox) v.findViewById(R.id.Item_Check);
						// isChecked already reports the new state when the click listener runs.
						if(check.isChecked()){
				        	// Searches by address and stops at the first match; if this address is
				        	// not in the visible list, no default is set and nothing is saved.
				        	int size = app.m_VisibleBleList.size();
				        	for(int i = 0; i < size ;i ++){
				        		if(app.m_VisibleBleList.get(i).m_str_addr.equals(pairedBleAddr)){
				        			app.m_default_ble_device = app.m_VisibleBleList.get(i);
				        			
				        			//save as default device
									SharedPreferences.Editor mEditor = app.mPreferences.edit();
									// These are the same two keys the settings screen blanks on
									// exit.
									mEditor.putString("default_device_addr", app.m_default_ble_device.m_str_addr);
									mEditor.putString("default_device_name", app.m_default_ble_device.m_str_name);
									mEditor.commit();
									
									break;
				        		}
				        	}
						}
						else{
		        			// Clears the default in memory and blanks the saved address and name.
		        			app.m_default_ble_device = null;
		        			
	        				//clear default device
							SharedPreferences.Editor mEditor = app.mPreferences.edit();
							mEditor.putString("default_device_addr", "");
							mEditor.putString("default_device_name", "");
							mEditor.commit();
						}
					}		
				});
			}
			else if(position == 3){
				holder.name.setText("设为默认授权设备");
				holder.note.setText("设为授权设备后，可用于车辆分享功能");
				if(app.m_default_share_ble_addr.equals(pairedBleAddr)){
					holder.check.setChecked(true);
				}
				//为当前行Check添加监听器
				holder.check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox  check = (CheckBox) v.findViewById(R.id.Item_Check);
						if(check.isChecked()){
				        	app.m_default_share_ble_addr = pairedBleAddr;
				        			
							SharedPreferences.Editor mEditor = app.mPreferences.edit();
							mEditor.putString("default_share_ble_addr", pairedBleAddr);
							mEditor.commit();
						}
						else{
		        			app.m_default_share_ble_addr = "";
		        			
							SharedPreferences.Editor mEditor = app.mPreferences.edit();
							mEditor.putString("default_share_ble_addr", "");
							mEditor.commit();
						}
					}		
				});
			}
			// Styling is applied on every bind, so recycled rows all look the same.
			holder.name.setTextSize(20.0f);
			holder.name.setTextColor(Color.WHITE);
			holder.note.setTextColor(Color.GRAY);
			
			return convertView;
		}

		private class ItemViewHolder{
			TextView name;
			TextView note;
			CheckBox check;
		}  
		
	}
	
}
