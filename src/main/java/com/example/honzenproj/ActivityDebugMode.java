/*
 * Live gauge screen for engine readings and node state. A background debugUpdateThread waits on an
 * event held by MyApp and posts MSG_RECEIVED_DEBUG_INFO each time it fires; mHandler, on the main
 * thread, then reads rpm, throttle, intake temperature and oxygen from app.m_arrayList_meas plus
 * two state words, and redraws the texts, three gauges, five node buttons and a tip line. A Timer
 * polls every 500 ms and posts MSG_QUIT once no BLE device is connected while app.u8AppMode is 0.
 * onDestroy stops both the thread and the timer, and a full wake lock is held only while the
 * screen is resumed.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityDebugMode extends Activity{
    private TimerTask task;
    private static final int MSG_RECEIVED_DEBUG_INFO = 0;
    private static final int MSG_QUIT = 1;
    private ActionBar mActionBar;
    private ImageView mBarImage;
    private TextView mBarText;
    private Button mBtn1;
    private Button mBtn2;
    private Button mBtn3;
    private Button mBtn4;
    private Button mBtn5;
    /**
     * Started in onCreate and stopped in onDestroy through its volatile flag.
     */
    private debugUpdateThread debug_thread;
    /**
     * Created with the activity and cancelled in onDestroy, so the quit poll stops with the
     * screen.
     */
    private final Timer timer = new Timer();
    private ProgressBar progressYouMen;
    private DashboardView dashboardViewRpm;
    private DashboardView dashboardViewTem;
    private DashboardView dashboardViewOxy;
    private TextView mTextYouMen;
    private TextView mTextRpm;
    private TextView mTextTem;
    private TextView mTextOxy;
    private TextView mTextTiShi;
    private PowerManager.WakeLock mWakeLock;

    private byte haveLearnNode = 0; //位1-5 0-没学习 1-已学习
    private byte curSelfLearnNode;
    /**
     * Latches to 1 the first time the learning bit is seen and is never cleared while this
     * activity lives.
     */
    private byte isLrnStart = 0;//标记是否启动学习

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApp app = (MyApp)getApplication();
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.back_title_info);

        mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);

        mBarText.setTextSize(20);
        mBarText.setText(getString(R.string.title_sele_learn));
        mBarText.setTextColor(Color.rgb(0xff, 0xff, 0xff));

        mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });


        setContentView(R.layout.activity_debug_mode);

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if(powerManager!=null)
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        mTextYouMen = (TextView) findViewById(R.id.text_youmen_value_debug);
        mTextRpm = (TextView) findViewById(R.id.text_rpm_value_debug);
        mTextTem = (TextView) findViewById(R.id.text_tem_value_debug);
        mTextOxy = (TextView) findViewById(R.id.text_oxy_value_debug);
        mTextTiShi = (TextView) findViewById(R.id.text8_debug);
        mBtn1 = (Button)findViewById(R.id.button0_debug);
        mBtn2 = (Button)findViewById(R.id.button1_debug);
        mBtn3 = (Button)findViewById(R.id.button2_debug);
        mBtn4 = (Button)findViewById(R.id.button3_debug);
        mBtn5 = (Button)findViewById(R.id.button4_debug);
        progressYouMen=(ProgressBar)findViewById(R.id.progress0_debug);
        dashboardViewTem = (DashboardView)findViewById(R.id.dashboardView0_debug);
        dashboardViewOxy = (DashboardView)findViewById(R.id.dashboardView1_debug);
        dashboardViewRpm = (DashboardView)findViewById(R.id.dashboardView2_debug);

        // Must run after the three gauges are looked up, since it sizes and colours each of them.
        updateDashboardViewAppear();

        haveLearnNode = 0;

        debug_thread = new debugUpdateThread();
        debug_thread.start();
        
        // Runs on the Timer thread, so it posts MSG_QUIT instead of calling finish directly.
        task =new TimerTask(){  
            public void run() {  
            	if(app.m_cur_connect_ble_device == null&&app.u8AppMode==0){ 
    	        	mHandler.obtainMessage(MSG_QUIT).sendToTarget();
                }
            }  
        };
        // First check after 1 s, then every 500 ms until onDestroy cancels it.
        timer.schedule(task, 1000,500);
        
    }  

    private void updateDashboardViewAppear()
    {        
        ///根据屏幕大小动态设置仪表盘的半径
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Width in density-independent units; for example 1080 px at density 3.0 gives 360.
        int screenWidth = (int) (dm.widthPixels/dm.density);

        // For a 360-unit screen the radius is 360 / 4 - 15 = 75 and the pointer radius set below
        // is 360 / 4 - 20 = 70.
        dashboardViewTem.setRadius(screenWidth/4-15);
        dashboardViewOxy.setRadius(screenWidth/4-15);
        dashboardViewRpm.setRadius(screenWidth/4-15);

        //设置进度条的颜色及范围
        List<HighlightCR> highlight = new ArrayList<HighlightCR>();
        // Each segment's first argument equals the previous first plus second: 180 + 40 = 220, 220
        // + 50 = 270.
        highlight.add(new HighlightCR(180,40, Color.parseColor("#ffffff")));
        highlight.add(new HighlightCR(220,50,Color.parseColor("#00cc00")));
        highlight.add(new HighlightCR(270, 90, Color.parseColor("#FF0000")));

        dashboardViewTem.setStripeHighlightColorAndRange(highlight);
        dashboardViewTem.setPointerRadius(screenWidth/4-20);

        //设置进度条的颜色及范围
        List<HighlightCR> highlight1 = new ArrayList<HighlightCR>();
        // Same chaining here: 180 + 1 = 181, 181 + 80 = 261.
        highlight1.add(new HighlightCR(180,1, Color.parseColor("#ffffff")));
        highlight1.add(new HighlightCR(181,80,Color.parseColor("#00cc00")));
        highlight1.add(new HighlightCR(261, 99, Color.parseColor("#FF0000")));

        dashboardViewOxy.setStripeHighlightColorAndRange(highlight1);
        dashboardViewOxy.setPointerRadius(screenWidth/4-20);

        //设置进度条的颜色及范围
        List<HighlightCR> highlight2 = new ArrayList<HighlightCR>();
        // Here all three segments use 60: 180, 240, 300.
        highlight2.add(new HighlightCR(180,60, Color.parseColor("#ffffff")));
        highlight2.add(new HighlightCR(240,60,Color.parseColor("#00cc00")));
        highlight2.add(new HighlightCR(300, 60, Color.parseColor("#FF0000")));

        dashboardViewRpm.setStripeHighlightColorAndRange(highlight2);
        dashboardViewRpm.setPointerRadius(screenWidth/4-20);

    }


    protected void onResume() {
        super.onResume();
        // Acquired on every resume and released on every pause, so acquire and release calls stay
        // paired.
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
    protected void onDestroy() {

        // The thread and the timer are stopped before super.onDestroy, so neither posts further
        // work once teardown has begun.
        debug_thread.setStopState();
        timer.cancel();
        task.cancel();
        super.onDestroy();
    }  

    /**
     * Created during field initialisation on the main thread, so messages from the worker and the
     * Timer are handled on the UI thread, where views can be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	MyApp app = (MyApp)getApplication();
            float fRpm;
            float fYouMen;
            float fTem;
            float fOxy;
            int StateWord; 

            switch (msg.what) {                
                case MSG_QUIT:
                    finish();
                    break;
                case MSG_RECEIVED_DEBUG_INFO:
                	fRpm = app.m_arrayList_meas.get(0).fValue; //发动机转速
                	fYouMen = app.m_arrayList_meas.get(1).fValue; //节气门门拉线开度
                	fTem = app.m_arrayList_meas.get(9).fValue; //发动机进气温度
                	fOxy = app.m_arrayList_meas.get(6).fValue; //发动机进气含氧量
                	StateWord = app.u32StateWord;
                    // Bits 0x01 to 0x10 of this byte mark nodes 1 to 5 as learned, and
                    // setSelfLearnNodeColor reads them.
                    haveLearnNode = app.u8StateWord;//标准节点是否学习过
                    
                	// Rounds half up to a whole number, so 42.5 is shown as 43 and 42.4 as 42.
                	BigDecimal b1   =   new BigDecimal(fYouMen).setScale(0, BigDecimal.ROUND_HALF_UP);//四舍五入
                    mTextYouMen.setText(b1.toString());

                    // Only the progress bar is clamped to 0..100; the text above still shows the
                    // raw rounded value, so 104.6 reads 105 while the bar sits at 100.
                    if(fYouMen>100){
                        fYouMen = 100; }
                    if(fYouMen<0){
                        fYouMen = 0; }
                    progressYouMen.setProgress((int)fYouMen);

                    BigDecimal b2   =   new BigDecimal(fRpm).setScale(0, BigDecimal.ROUND_HALF_UP);//四舍五入
                    mTextRpm.setText(b2.toString());
                    // Rpm colours: under 5000 white, 5000 to 10000 inclusive green, anything above
                    // red.
                    if(fRpm< 5000){
                        mTextRpm.setTextColor(Color.WHITE);
                    }else if(fRpm>=5000&&fRpm<=10000){
                        mTextRpm.setTextColor(Color.GREEN);
                    }else{
                        mTextRpm.setTextColor(Color.RED);
                    }
                    dashboardViewRpm.setRealTimeValue(fRpm);
                    dashboardViewRpm.invalidate();

                    BigDecimal b5   =   new BigDecimal(fTem).setScale(0, BigDecimal.ROUND_HALF_UP);//四舍五入
                    mTextTem.setText(b5.toString());
                    // Temperature colours: under 50 white, 50 to 80 inclusive green, above 80 red.
                    if(fTem< 50){
                        mTextTem.setTextColor(Color.WHITE);
                    }else if(fTem>=50&&fTem<=80){
                        mTextTem.setTextColor(Color.GREEN);
                    }else{
                        mTextTem.setTextColor(Color.RED);
                    }
                    dashboardViewTem.setRealTimeValue(fTem);
                    dashboardViewTem.invalidate();

                    BigDecimal b6   =   new BigDecimal(fOxy).setScale(0, BigDecimal.ROUND_HALF_UP);//四舍五入
                    mTextOxy.setText(b6.toString());
                    // Oxygen colours: under 1 white, 1 up to but not including 450 green, 450 or
                    // more red.
                    if(fOxy< 1){
                        mTextOxy.setTextColor(Color.WHITE);
                    }else if(fOxy>=1&&fOxy<450){
                        mTextOxy.setTextColor(Color.GREEN);
                    }else{
                        mTextOxy.setTextColor(Color.RED);
                    }
                    dashboardViewOxy.setRealTimeValue(fOxy);
                    dashboardViewOxy.invalidate();

                    // The tip is rebuilt on every message, and branch order sets priority. If bit
                    // 0x0020 is set but rpm is between 1400 and 1600, or fTem is 60 or below,
                    // the later checks decide.
                    mTextTiShi.setText("");
                    // Button colours are refreshed before the tip is chosen, from the
                    // haveLearnNode value read above.
                    setSelfLearnNodeColor();
                    if(( StateWord& 0x0020)==0x0020 && fRpm<1400 && fTem>60) {
                        mTextTiShi.append(getString(R.string.sele_learn_tip1));
                    }else if(( StateWord&0x0020)==0x0020 && fRpm>1600){
                        mTextTiShi.append(getString(R.string.sele_learn_tip2));
                    }else if((haveLearnNode&0x1F)==0x1F){
                        mTextTiShi.append(getString(R.string.sele_learn_tip6));
                    }else if(( StateWord&0x0010)==0x0010){
                        mTextTiShi.append(getString(R.string.sele_learn_tip3));
                        isLrnStart = 1;
                    }else{
                        // Reached only when no earlier branch matched; the latched flag chooses
                        // between the in-progress tip and the idle tip.
                        if(isLrnStart == 1){
                            mTextTiShi.append(getString(R.string.sele_learn_tip3));//还在学习中
                        }else{
                            mTextTiShi.append(getString(R.string.sele_learn_tip7));}
                    }

                    break;

            }
        }
    };

	private byte getSelfLearnNode(float readV)
    {
        byte node;
        if( readV < 3      ){node = 0;}
        else if( (readV > 5) &&(readV < 11)   ){node = 1;}
        else if( (readV > 22) && (readV < 28)  ){node = 2;}
        else if((readV > 47 ) &&(readV < 53)   ){node = 3;}
        else{node = 4;}
        return node;
    }
	
    private class debugUpdateThread extends Thread{

        /**
         * Volatile so that the write from setStopState on the main thread is seen by this loop on
         * the worker thread.
         */
        private volatile boolean isRun = true;

        public void setStopState(){
            isRun = false;
        }
        public void run(){
            MyApp app = (MyApp)getApplication();

            // The flag is read once per pass, so after setStopState the loop exits as soon as the
            // current wait returns.
            while(isRun){
	 
				boolean res = app.m_RxEcuStateEvent.waitEvent(1);
				
				// One message is posted for each true result, and a false result simply starts
				// another wait.
				if(res==true)
				{
					mHandler.obtainMessage(MSG_RECEIVED_DEBUG_INFO).sendToTarget(); 
				}


            }

        }

    }
    
    private void setSelfLearnNodeColor()
    {
        // Each bit picks one button: 0x01 for mBtn1 up to 0x10 for mBtn5; a value of 0x05, for
        // example, turns buttons 1 and 3 green and the rest gray.
        if( (haveLearnNode&0x01 )== 0x01){
            mBtn1.setBackground(getResources().getDrawable(R.drawable.circle_green));}
        else{
            mBtn1.setBackground(getResources().getDrawable(R.drawable.circle_gray));}

        if( (haveLearnNode&0x02) == 0x02){
            mBtn2.setBackground(getResources().getDrawable(R.drawable.circle_green));}
        else{
            mBtn2.setBackground(getResources().getDrawable(R.drawable.circle_gray));}

        if( (haveLearnNode&0x04) == 0x04){
            mBtn3.setBackground(getResources().getDrawable(R.drawable.circle_green));}
        else{
            mBtn3.setBackground(getResources().getDrawable(R.drawable.circle_gray));}

        if( (haveLearnNode&0x08) == 0x08){
            mBtn4.setBackground(getResources().getDrawable(R.drawable.circle_green));}
        else{
            mBtn4.setBackground(getResources().getDrawable(R.drawable.circle_gray));}

        if( (haveLearnNode&0x10) == 0x10){
            mBtn5.setBackground(getResources().getDrawable(R.drawable.circle_green));}
        else{
            mBtn5.setBackground(getResources().getDrawable(R.drawable.circle_gray));}
    }
    int count_tiaoshi = 0;
}
