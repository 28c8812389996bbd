/*
 * Shows a one-row settings list whose switch turns the smart lock mode on or off over the app's
 * BLE link, plus a button that logs out. A tap on the switch stores its new value in state,
 * disables the switch and starts lockModeModifyThread. That thread calls sendModifyLockMode off
 * the UI thread and posts the outcome to mHandler. On success the handler records the mode in
 * MyApp.m_isAutoLockOpened and redraws the list, so getView re-reads that field and enables the
 * switch again; on failure the redraw alone puts the switch back to the stored value. A wake lock
 * is held from onResume to onPause.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityUserSetting extends Activity {

	private ListView mListView;
	private Button mButton;
	private UserSettingListViewAdapter adapter;
	/**
	 * Latest switch value from a tap, written on the UI thread in onClick and copied by each
	 * lockModeModifyThread when it is constructed.
	 */
	private boolean state;
	
	/**
	 * Message codes for mHandler; MODIFY_SUCCESS also carries the value that was sent, boxed as a
	 * Boolean in msg.obj.
	 */
	private static final int MODIFY_FAILURE = 1;
	private static final int MODIFY_SUCCESS = 2;
	
	//TitleBar
	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;
			
	/**
	 * Stays null if no PowerManager is returned, which is why onResume and onPause check it before
	 * acquire and release.
	 */
	private PowerManager.WakeLock mWakeLock;
			
	@Override	
    protected void onCreate(Bundle savedInstanceState) {
		// Declared final so the dialog's positive-button listener below can reach the app
		// preferences.
		final MyApp app = (MyApp)getApplication();
        super.onCreate(savedInstanceState);
        
		// Replaces the standard action bar content with a custom layout whose back image closes
		// this screen.
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText("设置");
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
        setContentView(R.layout.activity_user_setting);
        
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
        	mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");     
        }
        
        mListView = (ListView)findViewById(R.id.ListView_User_Setting);
        
        adapter = new UserSettingListViewAdapter(this);
        
        mListView.setAdapter(adapter);
        
        mButton = (Button)findViewById(R.id.Button_UserSetting);
        
        mButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ActivityUserSetting.this)
				.setTitle("退出")
				.setMessage("确定退出应用程序吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//clear saved login and default device
						SharedPreferences.Editor mEditor = app.mPreferences.edit();
						// Empty strings, not removed keys, mark the saved login and default device
						// as cleared; commit writes them synchronously before MainActivity is
						// started.
						mEditor.putString("default_log_addr", "");
						mEditor.putString("default_log_code", "");
						mEditor.putString("default_device_addr", "");
						mEditor.putString("default_device_name", "");
						mEditor.commit();
						
						Intent intent = new Intent(ActivityUserSetting.this,MainActivity.class);
						// This screen does not finish itself here; the exit flag of true travels
						// with the intent to MainActivity.
						intent.putExtra("exit", true);
						startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
        	
        });
        
	}
	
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
	
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to the
	 * main looper and may touch the list and show toasts.
	 */
	private Handler mHandler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			MyApp app = (MyApp) getApplication();
			
			switch(msg.what){
			case MODIFY_FAILURE:
				// m_isAutoLockOpened was left unchanged, so the redraw sets the switch back to its
				// old value and enables it again.
				adapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), "智能锁定模式修改失败", Toast.LENGTH_SHORT).show();
				break;
			case MODIFY_SUCCESS:
				
				// 1 records on and 2 records off, and getView treats only 1 as checked. Example: a
				// successful tap to off stores 2, and the redrawn row shows the switch unchecked.
				if((Boolean) msg.obj)
				{
					app.m_isAutoLockOpened = 1;
				}
				else
				{
					app.m_isAutoLockOpened = 2;
				}
				adapter.notifyDataSetChanged();
				
				// Tells any receiver registered for this action that the lock state has changed.
				Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
				sendBroadcast(intent);
				
				Toast.makeText(getApplicationContext(), "智能锁定模式修改成功", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}	
	};
	
	/**
	 * Sends the mode from a worker thread and reports the boolean result to mHandler. The state
	 * field is taken when the thread is made, so the value sent is the one that its tap set.
	 */
	private class lockModeModifyThread extends Thread{
		  private final boolean state = ActivityUserSetting.this.state;
		
		  public void run() {
			  
			  MyApp app = (MyApp) getApplication();
			  // A blocking call, which is why it runs on this thread and not in the click
			  // listener.
			  boolean res = app.m_ble_com_api.sendModifyLockMode(state);
			  
			  if(res == false)
			  {
				  mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
			  }
			  else
			  {
				  mHandler.obtainMessage(MODIFY_SUCCESS, state).sendToTarget();
			  }
		  } 
	}
	
	private class UserSettingListViewAdapter extends BaseAdapter{

		private Context mContext;          
		public UserSettingListViewAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// One row, the smart lock mode switch; getView fills in position 0 only.
			return 1;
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
			final MyApp app = (MyApp) getApplication();
			ItemViewHolder holder;
			
			// A new row inflates the layout once and keeps its child views in a holder set as the
			// tag; a recycled row takes that holder back instead of searching its views again.
			if(convertView == null){
				View itemView = null;
				
			    LayoutInflater mInflater = LayoutInflater.from(mContext);      //从Context中获取LayoutInflater对象	
			    itemView = mInflater.inflate(R.layout.item_image_text_text_switch, null);		  

				holder = new ItemViewHolder();
				holder.name = (TextView)itemView.findViewById(R.id.Item_Name);
				holder.note = (TextView)itemView.findViewById(R.id.Item_Note);
				holder.image = (ImageView)itemView.findViewById(R.id.Item_Image);
				holder.switcher = (Switch)itemView.findViewById(R.id.Item_Switch);
				itemView.setTag(holder);
				convertView = itemView;
			}
			else
			{
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			switch(position)
			{
				case 0:
					holder.name.setText("智能锁定模式");
					holder.note.setText("开启后，车辆将进行自动上锁和解锁");
					
					// Any value other than 1, such as 2 after switching off, shows the switch
					// unchecked.
					if(app.m_isAutoLockOpened == 1){
						holder.switcher.setChecked(true);
					}
					else{
						holder.switcher.setChecked(false);
					}
					break;
		    }
			
			holder.name.setTextSize(15.0f);
			holder.note.setTextColor(Color.GRAY);
			
			//为当前行按钮添加监听器
			holder.switcher.setEnabled(true);
			// A fresh listener replaces any listener left on a recycled row and carries this row's
			// position into onClick.
			holder.switcher.setOnClickListener(new lvSwitchListener(position));
			
			return convertView;
		}

		private class ItemViewHolder{
			TextView name;
			TextView note;
			ImageView image;
			Switch switcher;
		}  
		
		//开关切换时修改对应设置
		class lvSwitchListener implements View.OnClickListener{
		      private int position;
		      lvSwitchListener(int pos){
		    	  position = pos;
		      }
		      @Override
		      public void onClick(View v) {  		       
		          // 得到选中Switch的值
		    	  Switch  swi = (Switch) v.findViewById(R.id.Item_Switch);
		    	  // The new value is stored before the thread is made. The thread takes it and hands
		    	  // it to the handler on success to decide whether to record 1 or 2.
		    	  state = swi.isChecked();	              		            
		    	  // The switch stays off until the result redraws the row, so sends never overlap.
		    	  swi.setEnabled(false);
		    	  // Position 0 is the lock mode row, the one case that starts a send.
		    	  switch(position)
		    	  {
		    	  	  case 0:
		    	    	//修改智能锁定模式,开启线程
		    	  		lockModeModifyThread modifyThread = new lockModeModifyThread();
		        		modifyThread.start();
		    	  		break;
		    	  	default:
		    	  		break;
		    	  }
		      }
		  }
	}
	
}
