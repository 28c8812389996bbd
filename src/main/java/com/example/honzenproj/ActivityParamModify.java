/*
 * Lets the user read and change three parameters (target speed, run mode and stop time) through
 * MyApp.m_ble_com_api, and shows the live speed, an idle-window indicator and a six-cell status
 * grid. Each button click starts a short worker thread that calls the API and posts a result code
 * to mHandler. On the main thread, mHandler shows a toast; after a successful write it copies the
 * sent values into MyApp and broadcasts ACTION_MAIN_BLE_STATE_UPDATE, which MsgReceiver turns into
 * a grid redraw. A long-running measureUpdateThread waits on m_RxEcuStateEvent and posts
 * MSG_RECEIVED, where the handler recomputes the idle state and redraws the speed bar. MyApp
 * fields and the activity's goalRpm, runMode, controlMode, stopTime and controlWordA/B fields are
 * written by worker threads and read on the main thread.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import subsectionseekbar.SeekBarBean;
import subsectionseekbar.SubsectionSeekBar;

public class ActivityParamModify extends Activity {

	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;
	
	//按钮
	private Button mBtnRead;
	private Button mBtnWrite;
	private Button mBtnWriteFlash;
	private Button mBtnZero;
	private Button mBtnDebug;
	
	//处理spinner
	private int mSeleRpm;
	/**
	 * Together with mSeleRpm above, these hold the current spinner positions, not the values. Only
	 * the Write and Write Flash threads turn them back into parameters.
	 */
	private int mSeleMode;
	private int mSeleTime;
	
	private Spinner mSpinner0;
	private Spinner mSpinner1;
	private Spinner mSpinner2;
	private Spinner mSpinner3;
	
	//消息广播
	private MsgReceiver msgReceiver;
    
    //下拉表
    private LinearLayout mainContainer;
    private LinearLayout otherView;
    private CustomSlidingDrawer slidingDrawer;
	
    //GridView
	private GridView gridView;
	private ToolStateGridViewAdapter adapter;
	
	//闲置槽
	private byte isIdleState = 0;
	private SubsectionSeekBar mSeekBar;
	private LinearLayout mIdleLi;
	private TextView mIdleText;
	/**
	 * The latest speed and ignition angle, copied from m_arrayList_meas in MSG_RECEIVED and drawn
	 * by UpdateIdleProgress.
	 */
	private float fcur_rpm = 0;
	private int ignitAngle = 0;
	/**
	 * These are the bounds of the idle window, in the -15..0 angle range that getBmpSeekBars maps
	 * onto the bar. MSG_RECEIVED sets them to -13 and -5 in every temperature branch.
	 */
	private int ignit_left = -13;
	private int ignit_right = -5;
	
	private TextView mTextRpm;
	private ProgressBar mProgressRpm;
	
	//调试按钮已按下，等待权限反馈
	private byte isLrnBtnDown = 0;
	
	//常亮功能
	private PowerManager.WakeLock mWakeLock;
	
	
	/**
	 * Builds three coloured segments across the 0..1000 bar: red up to ignit_left, green between
	 * the bounds and yellow above ignit_right. An angle a maps to (a+15)/15*1000, truncated, so
	 * the defaults -13 and -5 give 133 and 666.
	 */
	public List<SeekBarBean> getBmpSeekBars(){
		//将点火角(-15~0)映射到seekbar的0~1000
		int first = (int) ( (ignit_left+15)/15d*1000 );
		int second = (int) ( (ignit_right+15)/15d*1000 );
		
		List<SeekBarBean> seekBarBeans = new ArrayList<SeekBarBean>();
		seekBarBeans.add(new SeekBarBean(Color.RED,0,first,false));
		seekBarBeans.add(new SeekBarBean(Color.GREEN,first,second,false));
		seekBarBeans.add(new SeekBarBean(Color.YELLOW,second,1000,false));
		return seekBarBeans;
	}
	
	//串口数据更新界面
	private measureUpdateThread meas_thread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//全局变量
		MyApp app = ((MyApp)this.getApplication());
				
		
		//更改标题栏
		mActionBar = this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(this.getString(R.string.title_modify));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		// The layout must be set before any of the findViewById calls below, which would return
		// null without it.
		setContentView(R.layout.activity_param_modify);

		//保持屏幕常亮
		PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (mPowerManager != null){
			// The lock is only created here. onResume acquires it and onPause releases it, so the
			// screen stays on while this screen is in front.
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
		}
		//参数读写按钮
		mBtnRead = (Button)findViewById(R.id.button_param_read); 
		mBtnWrite = (Button)findViewById(R.id.button_param_write); 
		mBtnWriteFlash = (Button)findViewById(R.id.button_param_write_flash); 
		mBtnZero = (Button)findViewById(R.id.button_param_zero); 
		mBtnDebug = (Button)findViewById(R.id.button_param_debug); 
				

		//下拉表
		mainContainer = (LinearLayout)findViewById(R.id.main_container);
		otherView = (LinearLayout)findViewById(R.id.otherView);
		// The drawer sizes are given in sp and turned into pixels by spToPx.
		slidingDrawer = new CustomSlidingDrawer(this, otherView,
				LinearLayout.LayoutParams.MATCH_PARENT, spToPx(142),
				spToPx(102));				
		mainContainer.addView(slidingDrawer);
		TableLayout table = (TableLayout) LayoutInflater.from(this).inflate(
				R.layout.table, null);
		slidingDrawer.fillPanelContainer(table);
		gridView = (GridView) table.findViewById(R.id.table_gridview);
		adapter = new ToolStateGridViewAdapter(this);
		// Six columns match getCount() of 6, so every status cell sits in one row.
		gridView.setNumColumns(6);
		gridView.setAdapter(adapter);
		gridView.setBackgroundColor(Color.rgb(255, 255, 255));
		
		
		//闲置槽
		mIdleLi = (LinearLayout)findViewById(R.id.linear888); 
		mIdleText = (TextView)findViewById(R.id.text801_param); 
		mIdleText.setText(getString(R.string.activity_modify_11));
		mSeekBar = (SubsectionSeekBar)findViewById(R.id.seek_bar); 
        // The bar is display-only because it is disabled and not clickable. Its progress is set
        // from ignitAngle in UpdateIdleProgress.
        mSeekBar.setSeekBarBeans(getBmpSeekBars());
		mSeekBar.setProgress(0);
		mSeekBar.setClickable(false);
		mSeekBar.setEnabled(false);
		
		// Since isIdleState has just been set to 0, the idle panel always starts hidden until a
		// MSG_RECEIVED message sets the flag to 1.
		isIdleState = 0;
		if(isIdleState == 1){
			mIdleLi.setVisibility(View.VISIBLE);
		}else{
			mIdleLi.setVisibility(View.GONE);
		}
		
		//转速进度条
		mTextRpm = (TextView)findViewById(R.id.text8021_param); 
		mProgressRpm = (ProgressBar)findViewById(R.id.progress1_param); 
		// Index 0 is the same speed value that MSG_RECEIVED later reads into fcur_rpm, so the list
		// must already hold at least one entry when this screen opens.
		float rpm_true = app.m_arrayList_meas.get(0).fValue;
		int irpm = (Float.valueOf(rpm_true)).intValue();
		mTextRpm.setText(String.valueOf(irpm+"r/m"));
		// The speed is scaled so that 15000 fills the bar: 3000 gives 20, while 18000 gives 120
		// and is clamped to 100. Only the upper end is clamped.
		double fff = (rpm_true*100)/15000d;
		int rpm_set = (Float.valueOf( (float) fff )).intValue();
		rpm_set = (rpm_set > 100) ? 100 : rpm_set ;
		mProgressRpm.setProgress( rpm_set );
		
		
		
		
		
		//写入点击
		mBtnWrite.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The write runs off the main thread. It reads the three spinner positions at the
				// moment it runs and reports back through mHandler.
				beginModifyThread modifyThread = new beginModifyThread();
				modifyThread.start();
				
			}
		});
		
		//闪存点击
		mBtnWriteFlash.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The flash write starts only after the user confirms; choosing no does nothing.
				new AlertDialog.Builder(v.getContext()).setTitle(getString(R.string.modify_write)).setMessage(getString(R.string.modify_tip16))
				.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						beginModifyFlashThread modifyFlashThread = new beginModifyFlashThread();
						modifyFlashThread.start();
					}
				}).setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
				
			}
		});
		
		//读取点击
		mBtnRead.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				beginReadThread readThread = new beginReadThread();
				readThread.start();
				
			}
		});
		
		//复位点击
		mBtnZero.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Only bits 4 and 5 of the previous word are kept and bit 0 is set, so 0x3A
				// becomes 0x31. mHandler tests bit 0 first when it picks the reset toast.
				controlWordA = (controlWordA&(0x30))|(1<<0);//复位
				
				SendContrWordAThread wordAThread = new SendContrWordAThread();
				wordAThread.start();
				
			}
		});
		
		//调试点击
		mBtnDebug.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
				// When u8AppMode is 1 the debug screen opens directly. Otherwise bit 3 is sent,
				// and the screen opens later from MSG_RECEIVED, once isLrnBtnDown is 1 and
				// u8IsLrnMode reads 0x16.
				if(app0.u8AppMode == 1){
					Intent it = new Intent(ActivityParamModify.this, ActivityDebugMode.class);
					startActivity(it);
				}else{//请求权限,收到反馈数据后，进行页面跳转
					isLrnBtnDown = 1;
					controlWordA = (controlWordA&(0x30))|(1<<3);
					
					SendContrWordAThread wordAThread = new SendContrWordAThread();
					wordAThread.start();
				}
			}
		});
		
		
		
		//数据初始化
		mSpinner0 = (Spinner)findViewById(R.id.spinner0_param);
		mSpinner1 = (Spinner)findViewById(R.id.spinner1_param);
		mSpinner3 = (Spinner)findViewById(R.id.spinner3_param);
		//create data
		List<Map<String, Object>> data0 = new ArrayList<Map<String, Object>>();
		// Spinner 0 lists 1200 to 2000 in steps of 100, so position p means 1200+100p.
		// UpdateUserView and the write threads use this same formula in both directions.
		Map<String, Object> map00 = new HashMap<String, Object>();
		map00.put("text", "1200");
		Map<String, Object> map01 = new HashMap<String, Object>();
		map01.put("text", "1300");
		Map<String, Object> map02 = new HashMap<String, Object>();
		map02.put("text", "1400");
		Map<String, Object> map03 = new HashMap<String, Object>();
		map03.put("text", "1500");
		Map<String, Object> map04 = new HashMap<String, Object>();
		map04.put("text", "1600");
		Map<String, Object> map05 = new HashMap<String, Object>();
		map05.put("text", "1700");
		Map<String, Object> map06 = new HashMap<String, Object>();
		map06.put("text", "1800");
		Map<String, Object> map07 = new HashMap<String, Object>();
		map07.put("text", "1900");
		Map<String, Object> map08 = new HashMap<String, Object>();
		map08.put("text", "2000");
		data0.add(map00);
		data0.add(map01);
		data0.add(map02);
		data0.add(map03);
		data0.add(map04);
		data0.add(map05);
		data0.add(map06);
		data0.add(map07);
		data0.add(map08);
		
		// Spinner 1 offers three run modes (positions 0..2) and spinner 3 offers four stop times
		// (positions 0..3). These counts match the range checks in UpdateUserView and the bit
		// widths packed into controlWordB.
		List<Map<String, Object>> data1 = new ArrayList<Map<String, Object>>();
		Map<String, Object> map10 = new HashMap<String, Object>();
		map10.put("text", getString(R.string.modify_spinner0_content1));
		Map<String, Object> map11 = new HashMap<String, Object>();
		map11.put("text", getString(R.string.modify_spinner0_content2));
		Map<String, Object> map12 = new HashMap<String, Object>();
		map12.put("text", getString(R.string.modify_spinner0_content3));
		data1.add(map10);
		data1.add(map11);
		data1.add(map12);
		
		List<Map<String, Object>> data3 = new ArrayList<Map<String, Object>>();
		Map<String, Object> map30 = new HashMap<String, Object>();
		map30.put("text", getString(R.string.modify_spinner1_content1));
		Map<String, Object> map31 = new HashMap<String, Object>();
		map31.put("text", getString(R.string.modify_spinner1_content2));
		Map<String, Object> map32 = new HashMap<String, Object>();
		map32.put("text", getString(R.string.modify_spinner1_content3));
		Map<String, Object> map33 = new HashMap<String, Object>();
		map33.put("text", getString(R.string.modify_spinner1_content4));
		data3.add(map30);
		data3.add(map31);
		data3.add(map32);
		data3.add(map33);
		
		//create a adapter
		
		SimpleAdapter simpleAdapter0 = new SimpleAdapter(this, data0,
				R.layout.item_text_center, new String[] { "text" },
				new int[] { R.id.Item_Text_text_only_center });
		SimpleAdapter simpleAdapter1 = new SimpleAdapter(this, data1,
				R.layout.item_text_center, new String[] { "text" },
				new int[] { R.id.Item_Text_text_only_center });
		SimpleAdapter simpleAdapter3 = new SimpleAdapter(this, data3,
				R.layout.item_text_center, new String[] { "text" },
				new int[] { R.id.Item_Text_text_only_center });
		
		//set adapter
		mSpinner0.setAdapter(simpleAdapter0);
		// Each listener only records the chosen position; nothing is sent until Write or Write
		// Flash is pressed.
		mSeleRpm = 0;
		mSpinner0.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// parent为控件Spinner view为显示TextView position为选中项位置
				mSeleRpm = position;
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mSpinner1.setAdapter(simpleAdapter1);
		mSeleMode = 0;
		mSpinner1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// parent为控件Spinner view为显示TextView position为选中项位置
				mSeleMode = position;
				
				
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mSpinner3.setAdapter(simpleAdapter3);
		mSeleTime = 0;
		mSpinner3.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// parent为控件Spinner view为显示TextView position为选中项位置
				mSeleTime = position;
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//数据接收
		msgReceiver = new MsgReceiver();
    	//注册
		IntentFilter intentFilter=new IntentFilter();    
		// The receiver listens for the same action that mHandler broadcasts after a successful
		// write, so the grid redraws from the updated MyApp fields.
		intentFilter.addAction("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
		registerReceiver(msgReceiver, intentFilter);
		
		// The spinners are moved to the values stored in MyApp. setSelection may also fire the
		// listeners above, which then store the same positions.
		UpdateUserView();
		
		
		//开启数据更新线程
		app.m_RxEcuStateEvent.resetEvent();
		meas_thread = new measureUpdateThread();
		meas_thread.start();
	}
	
	
	/**
	 * Redraws the idle panel and the speed bar from the fields set in MSG_RECEIVED. The marker
	 * uses the same mapping as getBmpSeekBars, so an angle of -9 gives 6/15*1000 = 400. The
	 * comparisons are strict, so an angle equal to a bound falls into the middle text.
	 */
	private void UpdateIdleProgress(){
		//UI更新
		if(isIdleState == 1){
			mIdleLi.setVisibility(View.VISIBLE);
			// The segments are rebuilt on every call because MSG_RECEIVED may have just changed
			// the bounds.
			mSeekBar.setSeekBarBeans(getBmpSeekBars());
			int setValue = (int) ( (ignitAngle+15)/15d*1000 );
			mSeekBar.setProgress(setValue);
			if(ignitAngle < ignit_left){
				mIdleText.setText(getString(R.string.activity_modify_14));
			}else if(ignitAngle > ignit_right){
				mIdleText.setText(getString(R.string.activity_modify_12));
			}else{
				mIdleText.setText(getString(R.string.activity_modify_13));
			}
		}else{
			mIdleLi.setVisibility(View.GONE);
		}
		//转速进度条
		float rpm_true = fcur_rpm;
		int irpm = (Float.valueOf(rpm_true)).intValue();
		mTextRpm.setText(String.valueOf(irpm+"r/m"));
		double fff = (rpm_true*100)/15000d;
		int rpm_set = (Float.valueOf( (float) fff )).intValue();
		rpm_set = (rpm_set > 100) ? 100 : rpm_set ;
		mProgressRpm.setProgress( rpm_set );
	}
	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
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
	public void onDestroy() {
		//注销广播 
		unregisterReceiver(msgReceiver);		
		// The receiver is unregistered here and the update loop is told to stop. setStopState only
		// clears a flag, so the loop ends after its current wait returns.
		meas_thread.setStopState();
		super.onDestroy();
	}
	
	
	
	/**
	 * These are working copies of the parameters. UpdateUserView fills them from MyApp, the write
	 * threads recompute them from the spinners, and mHandler copies them back into MyApp only on a
	 * write-success message.
	 */
	int goalRpm;
	byte runMode,controlMode;
	/**
	 * controlWordA carries one command bit plus bits 4-5 kept from its previous value. In this
	 * class the Zero button sets bit 0 and the Debug button sets bit 3.
	 */
	int controlWordA;
	int controlWordB; //bit[0-1]运行方式,bit[2]控制方式,bit[4-5]停机时间
	byte stopTime;
	/**
	 * Copies the parameters from MyApp and moves the spinners to match, falling back to position 0
	 * with a toast when a value has no entry. For example, goalRpm 1500 gives (1500-1200)/100 = 3,
	 * while 2100 gives 9 and falls back. Integer division truncates toward zero, so values from
	 * 1101 to 1199 give 0 with no toast.
	 */
	private void UpdateUserView(){
		MyApp app0 = ((MyApp)getApplication());
		
		goalRpm = app0.goalRpm;
		runMode = app0.runMode;
		controlMode = app0.controlMode;
		stopTime = app0.fastStopTime;
		
		//设置seleRpm，选择配适数据
		mSeleRpm = (goalRpm-1200)/100;
		if( (mSeleRpm < 0) || (mSeleRpm > 8)  ){
			mSeleRpm = 0;
			Toast.makeText(getApplicationContext(), getString(R.string.modify_tip17), Toast.LENGTH_SHORT).show();
		}
		
		//Spinner更新
		mSpinner0.setSelection(mSeleRpm,true);
		
		//设置mSeleMode，选择配适数据
		mSeleMode = runMode;
		if( (mSeleMode < 0) || (mSeleMode > 2)  ){
			mSeleMode = 0;
			Toast.makeText(getApplicationContext(), getString(R.string.modify_tip18), Toast.LENGTH_SHORT).show();
		}
		
		//Spinner更新
		mSpinner1.setSelection(mSeleMode,true);
		
		//设置mSeleTime，选择配适数据
		mSeleTime = stopTime;
		if( (mSeleTime < 0) || (mSeleTime > 3)  ){
			mSeleTime = 0;
			Toast.makeText(getApplicationContext(), getString(R.string.modify_tip19), Toast.LENGTH_SHORT).show();
		}
		
		//Spinner更新
		mSpinner3.setSelection(mSeleTime,true);
	}
	
	
	/**
	 * Sends the current controlWordA off the main thread and posts the result. When the message
	 * arrives, the handler reads controlWordA again to choose which toast to show.
	 */
	private class SendContrWordAThread extends Thread {// 创建子线程
		public void run() {
			MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
			
			boolean res = app0.m_ble_com_api.sendContrWordA(controlWordA);
			if(res == false){
				mHandler.obtainMessage(PARAM_WRITE_CONTROL_A_FAILURE).sendToTarget();
			}else{
				mHandler.obtainMessage(PARAM_WRITE_CONTROL_A_SUCCESS).sendToTarget();
			}
		}	
	}
	
	private class beginModifyThread extends Thread {// 创建子线程
		public void run() {
			MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
			
			// Spinner positions turn back into values here, so position 3 gives goalRpm 1500.
			// These fields are written from this thread and read by mHandler on the main thread.
			goalRpm = mSeleRpm*100 + 1200;
			runMode = (byte)mSeleMode;
			controlMode = 0;
			stopTime = (byte)mSeleTime;
			
			// Run mode goes into bits 0-1, control mode into bit 2 and stop time into bits 4-5.
			// For example, runMode 2 and stopTime 3 give 2 | 0 | 48 = 50.
			controlWordB = (runMode << 0) | (controlMode << 2) | (stopTime << 4);
			
			// The third argument is 0 here and 1 in beginModifyFlashThread. Apart from that and
			// the message codes they post, the two threads build the same request.
			boolean res = app0.m_ble_com_api.sendModifiedParam(goalRpm, controlWordB, (byte)0);
			if(res == false){
				mHandler.obtainMessage(PARAM_WRITE_FAILURE).sendToTarget();
			}else{
				mHandler.obtainMessage(PARAM_WRITE_SUCCESS).sendToTarget();
			}
		}
	}
	
	private class beginModifyFlashThread extends Thread {// 创建子线程
		public void run() {
			MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
			
			goalRpm = mSeleRpm*100 + 1200;
			runMode = (byte)mSeleMode;
			controlMode = 0;
			stopTime = (byte)mSeleTime;
			
			controlWordB = (runMode << 0) | (controlMode << 2) | (stopTime << 4);
			
			boolean res = app0.m_ble_com_api.sendModifiedParam(goalRpm, controlWordB, (byte)1);
			
			if(res == false){
				mHandler.obtainMessage(PARAM_WRITE_FLASH_FAILURE).sendToTarget();
			}else{
				mHandler.obtainMessage(PARAM_WRITE_FLASH_SUCCESS).sendToTarget();
			}
		}
	}
	
	private class beginReadThread extends Thread {// 创建子线程
		public void run() {
			MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
					
			//先读取一次，再判断
			int res = app0.m_ble_com_api.getEcuState();
			if(res != 0){
				mHandler.obtainMessage(PARAM_READ_FAILURE).sendToTarget();
			}else{
				mHandler.obtainMessage(PARAM_READ_SUCCESS).sendToTarget();
			}
		}
	}
	
	/**
	 * These are the message codes the worker threads post to mHandler. Each value must stay
	 * distinct because handleMessage switches on msg.what.
	 */
	private final static int PARAM_WRITE_FAILURE = 1;//失败
	private final static int PARAM_WRITE_SUCCESS = 2;//成功
	private final static int PARAM_READ_FAILURE = 3;//失败
	private final static int PARAM_READ_SUCCESS = 4;//成功
	private final static int PARAM_WRITE_CONTROL_A_FAILURE = 5;
	private final static int PARAM_WRITE_CONTROL_A_SUCCESS = 6;
	private final static int PARAM_WRITE_FLASH_FAILURE = 7;
	private final static int PARAM_WRITE_FLASH_SUCCESS = 8;
	
	private final static int MSG_RECEIVED = 9;
	
	/**
	 * The handler is created in a field initializer, so it is bound to the main thread's looper.
	 * All toasts, view updates and MyApp writes from results therefore run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
           MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
           
             switch (msg.what) {
             case PARAM_WRITE_FAILURE:
                 Toast.makeText(getApplicationContext(), getString(R.string.modify_tip1), Toast.LENGTH_SHORT).show();
            	 break;
             case PARAM_WRITE_SUCCESS: {
            	 Toast.makeText(getApplicationContext(), getString(R.string.modify_tip2), Toast.LENGTH_SHORT).show();
            	 //保存到全局变量
        		 app0.goalRpm = goalRpm;
        		 app0.runMode = runMode;
        		 app0.controlMode = controlMode;
        		 app0.fastStopTime = stopTime;
        		//发送广播给自身，刷新状态表
        		 Intent intent=new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");  
        		 ActivityParamModify.this.sendBroadcast(intent);
        		 
            	 break;
             }
             case PARAM_READ_FAILURE:
                 Toast.makeText(getApplicationContext(), getString(R.string.modify_tip5), Toast.LENGTH_SHORT).show();
            	 break;
             case PARAM_READ_SUCCESS:
            	 Toast.makeText(getApplicationContext(), getString(R.string.modify_tip6), Toast.LENGTH_SHORT).show();
            	 // UpdateUserView rereads the MyApp fields and moves all three spinners to match
            	 // them; the state grid is redrawn from the same fields.
            	 UpdateUserView();
            	 adapter.notifyDataSetChanged();
            	 break;
             case PARAM_WRITE_CONTROL_A_FAILURE:
            	 String strDisp;
            	 // The bits are tested in the order 0, 1, 2, 3, so when several are set the lowest
            	 // one decides the message. A word with none of them set gets the generic message.
            	 if((controlWordA&(0x01)) == (1<<0)){//复位
            		 strDisp = getString(R.string.modify_tip7);
            	 }else if((controlWordA&(0x02)) == (1<<1)){//启动
            		 strDisp = getString(R.string.modify_tip8);
            	 }else if((controlWordA&(0x04)) == (1<<2)){//急停
            		 strDisp = getString(R.string.modify_tip9);
            	 }else if((controlWordA&(0x08)) == (1<<3)){//请求权限
            		 strDisp = getString(R.string.modify_tip10);
            	 }else{
            		 strDisp = getString(R.string.modify_tip11);
            	 }
            	 Toast.makeText(getApplicationContext(), strDisp, Toast.LENGTH_LONG).show();
            	 break;
             case PARAM_WRITE_CONTROL_A_SUCCESS:
            	 if((controlWordA&(0x01)) == (1<<0)){//复位
            		 strDisp = getString(R.string.modify_tip12);
            		 Toast.makeText(getApplicationContext(), strDisp, Toast.LENGTH_SHORT).show();
            	 }else if((controlWordA&(0x02)) == (1<<1)){//启动
            		 strDisp = getString(R.string.modify_tip13);
            		 Toast.makeText(getApplicationContext(), strDisp, Toast.LENGTH_SHORT).show();
            	 }else if((controlWordA&(0x04)) == (1<<2)){//急停
            		 strDisp = getString(R.string.modify_tip14);
            		 Toast.makeText(getApplicationContext(), strDisp, Toast.LENGTH_SHORT).show();
            	 }else if((controlWordA&(0x08)) == (1<<3)){//请求权限，不提示
            	 }else{
            		 strDisp = getString(R.string.modify_tip15);
            		 Toast.makeText(getApplicationContext(), strDisp, Toast.LENGTH_SHORT).show();
            	 }
            	 
            	 break;
            	 
             case PARAM_WRITE_FLASH_FAILURE:
                 Toast.makeText(getApplicationContext(), getString(R.string.modify_tip3), Toast.LENGTH_SHORT).show();
            	 break;
             case PARAM_WRITE_FLASH_SUCCESS: {
            	 Toast.makeText(getApplicationContext(), getString(R.string.modify_tip4), Toast.LENGTH_SHORT).show();
            	 //保存到全局变量
        		 app0.goalRpm = goalRpm;
        		 app0.runMode = runMode;
        		 app0.controlMode = controlMode;
        		 app0.fastStopTime = stopTime;
        		//发送广播给自身，刷新状态表
        		 Intent intent=new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");  
        		 ActivityParamModify.this.sendBroadcast(intent);
			break;
             }
			
             case MSG_RECEIVED:
            	//根据缸温、点火角和转速判断是否处于怠速槽
        		float cylTem = app0.m_arrayList_meas.get(9).fValue;
        		ignitAngle = (int) app0.m_arrayList_meas.get(3).fValue;
        		fcur_rpm = app0.m_arrayList_meas.get(0).fValue;
        		// All three temperature branches set the same bounds, -13 and -5.
        		if(cylTem < 40){
        			ignit_left = -13;
        			ignit_right = -5;
        		}else if(cylTem > 90){
        			ignit_left = -13;
        			ignit_right = -5;
        		}else{
        			ignit_left = -13;
        			ignit_right = -5;
        		}
        		
        		float tps = app0.m_arrayList_meas.get(1).fValue;
        		
        		// Idle is judged only while tps is below 5 and cylTem is at most 95; outside that
        		// the flag is cleared. Inside, any of the three cases sets it: with goalRpm 1500,
        		// an angle of -14 and a speed of 1650 match the first. If no case matches,
        		// isIdleState keeps its previous value.
        		if(tps < 5 && cylTem <= 95){
        			//IDLE状态且怠速槽预设点：打火点 -13,-5
        			//ign小于-13且rpm高于目标+100；或ign在-13~-5之间且rpm在目标±100内；或ign大于-5且rpm低于目标-100
        			if( (ignitAngle < ignit_left && fcur_rpm > (goalRpm+100)) || 
        					(fcur_rpm > (goalRpm-100) && fcur_rpm < (goalRpm+100) && ignitAngle > ignit_left && ignitAngle < ignit_right) ||
        					(ignitAngle > ignit_right && fcur_rpm < (goalRpm-100)) ){
        				isIdleState = 1; 
        			}
        		}else{
        			isIdleState = 0;
        		}
        		
        		
        		UpdateIdleProgress();  
        		
        		
        		
        		// The debug screen opens once, when a Debug-button request is pending and
        		// u8IsLrnMode equals 0x16. Clearing isLrnBtnDown first keeps later messages from
        		// opening it again.
        		if(isLrnBtnDown == 1 && app0.u8IsLrnMode == (byte)0x16){//收到权限反馈
        			isLrnBtnDown = 0;
                    Intent it = new Intent(ActivityParamModify.this, ActivityDebugMode.class);
                    startActivity(it);
        		}
             default :
            	 break;
            	 
             }
		}
		
	};
	
	
	//开启动态更新线程
	private class measureUpdateThread extends Thread {// 创建子线程
		/**
		 * run() sets isRun to true and setStopState, called from onDestroy, clears it. Each wait
		 * that returns true posts one MSG_RECEIVED; a false result posts nothing and the loop
		 * checks isRun again.
		 */
		private boolean isRun = false;
		
		public void setStopState(){
			isRun =false;
		}
		
		public void run() {
			MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());
			isRun = true;
			while(isRun){
				boolean waitRes = app0.m_RxEcuStateEvent.waitEvent(1);
				if(waitRes){
					mHandler.obtainMessage(MSG_RECEIVED).sendToTarget();
				}
			}
		}
	}
	
	
	/**
	 * Supplies six cells, positions 0 to 5: version, connection, login, binding, auto-lock and run
	 * mode. Each cell reads MyApp when it is drawn, so notifyDataSetChanged alone refreshes the
	 * grid.
	 */
	private class ToolStateGridViewAdapter extends BaseAdapter {
		/**
		 * 上下文
		 */
		private Context mContext;

		public ToolStateGridViewAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return 6;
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
			//全局变量
			MyApp app0 = ((MyApp)ActivityParamModify.this.getApplication());

			// convertView为空则使用inflate填充
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.grid_item_vertical1, null);
				// A holder with the two TextViews is stored as the view's tag, so reused views
				// skip findViewById.
				TextItemViewHolder holder = new TextItemViewHolder();
				holder.state = (TextView) convertView
						.findViewById(R.id.text_state);

				holder.type = (TextView) convertView
						.findViewById(R.id.text_type);
				// 设置控件集到convertView
				convertView.setTag(holder);

			}
			
			TextItemViewHolder holder = (TextItemViewHolder) convertView.getTag();
			
			if(position == 1){//读取连接状态
				if(app0.m_cur_connect_ble_device == null){
					holder.state.setText(getString(R.string.state_name1_content1));
				}else{
					holder.state.setText(getString(R.string.state_name1_content2));
				}
				holder.type.setText(getString(R.string.state_name1));				
			}else if(position == 2){//读取登陆状态
				if(app0.m_loginfo.isLogIn()){
					holder.state.setText(getString(R.string.state_name2_content1));
				}else{
					holder.state.setText(getString(R.string.state_name2_content2));
				}
				holder.type.setText(getString(R.string.state_name2));	
			}else if(position == 3){//读取绑定状态
				// The values 1 and 2 have their own texts and any other value shows
				// state_content_other. m_isAutoLockOpened follows the same rule, and runMode has
				// three known values, 0 to 2.
				if(app0.m_isPhoneBind == 1){
					holder.state.setText(getString(R.string.state_name3_content1));
				}else if(app0.m_isPhoneBind == 2){
					holder.state.setText(getString(R.string.state_name3_content2));
				}else{
					holder.state.setText(getString(R.string.state_content_other));
				}
				holder.type.setText(getString(R.string.state_name3));	
			}else if(position == 4){//自锁状态
				if(app0.m_isAutoLockOpened == 1){
					holder.state.setText(getString(R.string.state_name4_content1));
				}else if(app0.m_isAutoLockOpened == 2){
					holder.state.setText(getString(R.string.state_name4_content2));
				}else{
					holder.state.setText(getString(R.string.state_content_other));
				}
				holder.type.setText(getString(R.string.state_name4));	
			}else if(position == 5){//运行方式
				if(app0.runMode == 0){
					holder.state.setText(getString(R.string.state_name5_content1));
				}else if(app0.runMode == 1){
					holder.state.setText(getString(R.string.state_name5_content2));
				}else if(app0.runMode == 2){
					holder.state.setText(getString(R.string.state_name5_content3));
				}else{
					holder.state.setText(getString(R.string.state_content_other));
				}
				holder.type.setText(getString(R.string.state_name5));	
			}else if(position == 0){//读取版本号
				
				// A non-empty version is shown as characters 0-3 and 4-7 on two lines, so ABCDEFGH
				// becomes ABCD then EFGH. The string must hold at least eight characters.
				if("".equals(app0.version)){
					holder.state.setText(getString(R.string.state_content_other));
				}else{
					String str = app0.version.substring(0,4);
					str += "\n";
					str += app0.version.substring(4, 8);
					holder.state.setText(str);
				}
				holder.type.setText(getString(R.string.state_name0));	
			}

			holder.state.setBackgroundResource(R.drawable.background);
			holder.type.setBackgroundResource(R.drawable.background);
			
			// The status text of every cell is green while logged in and gray otherwise.
			if(app0.m_loginfo.isLogIn()){
				holder.state.setTextColor(Color.rgb(0, 255, 0));
			}else{
				holder.state.setTextColor(Color.GRAY);
			}
			holder.type.setTextColor(Color.rgb(255, 255, 255));

			return convertView;
		}

		private class TextItemViewHolder {
			TextView state;
			TextView type;
		}
	}
	
	/**
	 * Any matching broadcast, including the one mHandler sends after a write, only redraws the
	 * grid from MyApp.
	 */
	private class MsgReceiver extends BroadcastReceiver{    
	    @Override
	    public void onReceive(Context context, Intent intent){
	    	adapter.notifyDataSetChanged();
	    }    
	}
	
	/**
	 * Converts sp to pixels with the display metrics, so the drawer sizes follow the font scale.
	 * At a scaled density of 2, 142 sp gives 284 px, truncated to an int.
	 */
	private int spToPx(int size) {
		
        Resources r = getResources();
        
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, r.getDisplayMetrics());

    }
}
