/*
 * Shows vehicle details as four labelled lines, first with labels only, then with values once a
 * read succeeds. When MyApp.u8AppMode is 0, onCreate starts beginReadThread, which calls
 * getVehicleInfo on the BLE API off the UI thread and posts success or failure to mHandler. On
 * success the handler rebuilds the text from four strings held in MyApp; on failure it shows a
 * toast and the labels stay without values. With any other mode no read is made. A wake lock is
 * held from onResume to onPause.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityVehicleInfo extends Activity {

	/**
	 * Message codes sent from beginReadThread to mHandler; neither carries any data.
	 */
	private static final int PARAM_READ_FAILURE = 0;
	private static final int PARAM_READ_SUCCESS = 1;
	private TextView mIdleText;  

	//TitleBar
	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;
	
	private PowerManager.WakeLock mWakeLock;
    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        MyApp app = (MyApp) getApplication();	  
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(R.string.vehicle_info_title);
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});     
        setContentView(R.layout.activity_vehicle_info);
        
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
        	mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");     
        }
        
        mIdleText = (TextView)findViewById(R.id.text_vehicle_info);  
        
        // Labels only, in the same order and line layout as the text built on success in mHandler.
        String str = getString(R.string.vehicle_version) + "\n" + getString(R.string.vehicle_ECU_num) + "\n" + 
        		getString(R.string.vehicle_number) + "\n" + getString(R.string.vehicle_record);
        mIdleText.setText(str);
        
        if(app.u8AppMode == 0)
        {
        	beginReadThread readThread = new beginReadThread();
        	readThread.start();
        }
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
	private class beginReadThread extends Thread{
		  public void run() {  
			  int res;
			  
			  MyApp app = (MyApp)getApplication();  
			  // A return of 0 counts as success; any other value is reported as failure.
			  res = app.m_ble_com_api.getVehicleInfo();
			  
			  if(res != 0)
			  {
				  mHandler.obtainMessage(PARAM_READ_FAILURE).sendToTarget();
			  }
			  else
			  {
				  mHandler.obtainMessage(PARAM_READ_SUCCESS).sendToTarget();
			  }
		  } 
	}
	 
	/**
	 * Built as a field on the main thread, so it is bound to the main looper and setText and
	 * toasts run on the UI thread.
	 */
	private Handler mHandler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			
			MyApp app = (MyApp)getApplication();
			
			switch(msg.what){
			case PARAM_READ_FAILURE:
				Toast.makeText(getApplicationContext(), getString(R.string.vehicle_info_tip1), Toast.LENGTH_SHORT).show();		
				break;
			case PARAM_READ_SUCCESS:
				// The char '\n' joins as a newline because the left operand is already a String;
				// each line is a label followed by its value from MyApp.
				String str = getString(R.string.vehicle_version) + app.mStrSoftwareNum + '\n' + getString(R.string.vehicle_ECU_num) + app.mStrEcuNum + '\n' + 
		        		getString(R.string.vehicle_number) + app.mStrVehicleNum + '\n' + getString(R.string.vehicle_record) + app.mStrRecord;
				mIdleText.setText(str);				
				break;			
			}
		}
	};
}
