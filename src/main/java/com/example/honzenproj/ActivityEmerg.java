/*
 * Takes a six-character code, checks its preconditions on the main thread, then sends it from
 * beginCheckThread through app.m_ble_com_api and reports the outcome back through mHandler. The
 * spinner holds one entry, so mSeleManagerType stays 0 and the user-level check is the one that
 * runs. mHandler re-enables the submit button on every result, shows a toast on failure and opens
 * ActivityManager on success. A full wake lock is held between onResume and onPause.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityEmerg extends Activity {

    private ActionBar mActionBar;
    private ImageView mBarImage;
    private TextView mBarText;
    private Spinner mSpinner;
    private TextView mTextCode;
    private Button mBtnComplete;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Spinner position, read by beginCheckThread to decide which check to send.
     */
    private int mSeleManagerType;

    /**
     * Message codes for mHandler, in failure and success pairs for user, dealer and supplier
     * checks.
     */
    private static final int USER_CHECK_FAILURE = 1;
    private static final int USER_CHECK_SUCCESS = 2;
    private static final int DEALER_CHECK_FAILURE = 3;
    private static final int DEALER_CHECK_SUCCESS = 4;
    private static final int SUPPLIER_CHECK_FAILURE = 5;
    private static final int SUPPLIER_CHECK_SUCCESS = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.back_title_info);

        mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);

        mBarText.setTextSize(20);
        mBarText.setText("身份认证");
        mBarText.setTextColor(Color.rgb(0xff, 0xff, 0xff));

        mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                finish();
            }
        });
        
        setContentView(R.layout.activity_emerg);

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if(powerManager!=null)
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");

        mTextCode = (TextView)findViewById(R.id.edit_emerg);


        mBtnComplete = (Button) findViewById(R.id.button_emerg);
        mBtnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            	MyApp app = (MyApp)getApplication();
                String str;
                str = mTextCode.getText().toString();
               
                // Checks run in order and only the first failing one is reported: a five-character
                // code gives the length toast even when no device is connected.
                if(str.length()!=6)
                {
                    Toast.makeText(ActivityEmerg.this.getApplicationContext(), "权限密码长度必须为6位", Toast.LENGTH_SHORT).show();
                }
                else if(app.m_cur_connect_ble_device == null)
                {
                    Toast.makeText(ActivityEmerg.this.getApplicationContext(), "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
                }
                else if(app.m_loginfo.isLogIn()==false)
                {
                    Toast.makeText(ActivityEmerg.this.getApplicationContext(), "请先登录ECU进行认证", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The button stays off until the check's result comes back, so a second tap
                    // sends nothing.
                    mBtnComplete.setEnabled(false);
                    // The send runs off the main thread so the BLE exchange does not block the UI,
                    // and the result comes back as a message.
                    beginCheckThread mThread = new beginCheckThread();
                    mThread.start();
                }
            }
        });

        mSpinner = (Spinner)findViewById(R.id.spinner_emerg);

        // A single entry holding an icon resource and a label, bound to the image and text views
        // of item_image_text.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("logo", R.drawable.ic_manager_tool);
        map.put("text", "用户管理员权限");
        list.add(map);
        SimpleAdapter mAdapter = new SimpleAdapter(this, list,R.layout.item_image_text,
        new String[] {"logo", "text"},
        new int[] { R.id.Item_Image, R.id.Item_Text});

        mSpinner.setAdapter(mAdapter);
        
        // Set before the listener is attached so the check has a value even if no selection
        // callback fires.
        mSeleManagerType = 0;
        
        //添加事件Spinner事件监听    
        mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // With one entry, the only position that can arrive here is 0.
                mSeleManagerType = position;
            }
            public void onNothingSelected(AdapterView<?> parent) {
             
            }
        });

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

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            // Runs first, for every message code, so the button comes back on after a failure as
            // well as after a success.
            mBtnComplete.setEnabled(true);
            switch (msg.what) {
            case USER_CHECK_FAILURE:
                Toast.makeText(ActivityEmerg.this.getApplicationContext(), "用户权限验证失败", Toast.LENGTH_SHORT).show();
                break;
            case USER_CHECK_SUCCESS:
                // Each success code opens the same ActivityManager screen and leaves this one on
                // the back stack.
                Intent it3 = new Intent(ActivityEmerg.this,ActivityManager.class);
      	        startActivity(it3);
                break;
            case DEALER_CHECK_FAILURE:
                Toast.makeText(ActivityEmerg.this.getApplicationContext(), "经销商权限验证失败", Toast.LENGTH_SHORT).show();
                break;
            case DEALER_CHECK_SUCCESS:
                Intent it1 = new Intent(ActivityEmerg.this,ActivityManager.class);
      	        startActivity(it1);
	        	break;
	        case SUPPLIER_CHECK_FAILURE:
	            Toast.makeText(ActivityEmerg.this.getApplicationContext(), "供应商权限验证失败", Toast.LENGTH_SHORT).show();
                break;
            case SUPPLIER_CHECK_SUCCESS:
                Intent it2 = new Intent(ActivityEmerg.this,ActivityManager.class);
      	        startActivity(it2);
                break;
        
                
            }
        }
    };
    
    private class beginCheckThread extends Thread{
        
        @Override
        public void run() {

            MyApp app = (MyApp)getApplication();
            String str;
            // The code is read again here instead of being passed in, so the thread sends whatever
            // the field holds when it runs.
            str = mTextCode.getText().toString();
            if(mSeleManagerType == 0)//用户管理员权限
            {
		        // A return of 0 is treated as success and any other value as failure.
		        int res_int =  app.m_ble_com_api.sendPassWordCode(8, str);
                if(res_int!=0)
                {
                    mHandler.obtainMessage(USER_CHECK_FAILURE).sendToTarget();
                }else{
                    mHandler.obtainMessage(USER_CHECK_SUCCESS).sendToTarget();}
            }            
        }

    }
}
