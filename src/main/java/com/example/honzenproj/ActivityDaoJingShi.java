/*
 * Shows a full-screen wait message that grows by one dash per second and closes itself after 20
 * one-second ticks, or sooner when a broadcast with the wait-stop action arrives. A Timer thread
 * posts UPDATE_TEXT to mHandler, which runs on the main thread, decrements mCount and redraws
 * through updateView. A full wake lock is held between onResume and onPause. onDestroy stops the
 * timer, unregisters the receiver and broadcasts ACTION_DAO_JI_SHI_END, whatever ended the screen.
 */
package com.example.honzenproj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityDaoJingShi extends Activity {

    public static final String ACTION_DAO_JI_SHI_END = "com.example.honzenproj.ACTION_DAO_JI_SHI_END";

    private static final int UPDATE_TEXT = 1;
    private Timer mTimer;
    private int DAO_JI_SHI_COUNT = 20;
    /**
     * Starts equal to DAO_JI_SHI_COUNT and is reset to it again in onCreate, so each new instance
     * counts down the full 20 ticks.
     */
    private int mCount = DAO_JI_SHI_COUNT;
    private PowerManager.WakeLock mWakeLock;
    private MsgReceiver msgReceiver;
    TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_touming);

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if(powerManager!=null)
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");

        mText = (TextView)findViewById(R.id.text_touming);

        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.honzenproj.ACTION_WAIT_STOP");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(msgReceiver, intentFilter);

        //启动定时器
        mCount = DAO_JI_SHI_COUNT;
        // Draws the starting state before the first tick; with mCount at 20, 20 % 10 is 0, so the
        // wait text is set instead of a dash being appended.
        updateView();
        mTimer = new Timer();
        // Ticks start after 1 s and repeat every 1 s on the Timer's own thread, so they only post
        // a message and leave all view work to mHandler.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.obtainMessage(UPDATE_TEXT).sendToTarget();
            }
        },1000,1000 );
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mWakeLock!=null)
            mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mWakeLock!=null)
            mWakeLock.release();
    }


    @Override  
    public void onDestroy() {  
        super.onDestroy();


        if(mTimer!=null) {
            mTimer.cancel();
        }
        unregisterReceiver(msgReceiver);

        Intent it = new Intent(ACTION_DAO_JI_SHI_END);
        sendBroadcast(it);
    }  

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {
		        case UPDATE_TEXT:
		        	mCount--;
		        	updateView();

		        	// Trace: 20 sets the text, 19 to 11 add nine dashes, 10 resets the text, 9 to
		        	// 1 add dashes again, and 0 resets it once more and finishes, about 20 s after
		        	// onCreate.
		        	if(mCount == 0)
                    {
                        finish();
                    }
		        	break;
            }
        }
    };
    
    private class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			finish();
		}
   
     }
    
    private void updateView()
    {
    	// Every tenth count restarts the line; any other count grows it by one dash.
    	if(mCount%10 == 0)
    		mText.setText(getString(R.string.please_wait));
    	else
    		mText.append("-");
  	
    }

       
}
