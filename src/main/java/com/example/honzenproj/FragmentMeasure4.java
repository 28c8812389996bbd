/*
 * Measures a vehicle's fuel use by combining GPS fixes with engine readings that arrive as
 * broadcasts, and shows totals, averages and live gauges. onCreateView loads the saved distance
 * and fuel totals from the app preferences, fills the views and registers a receiver. Each
 * broadcast refreshes the rpm and throttle displays and, while a measurement runs, adds the
 * readings at indices 0 and 2 of the app's measurement list to running sums. The start button
 * registers for GPS fixes. The first fix starts a 25 ms tick timer and turns measurement on; each
 * later fix that has a speed turns the ticks and sums since the previous fix into fuel and
 * distance, adds them to the totals, saves them and clears the sums. Stopping, or destroying the
 * view, removes GPS updates and cancels the timer.
 */
package com.example.honzenproj;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.codeandmagic.android.gauge.GaugeView;

public class FragmentMeasure4 extends Fragment{
	private float accu_mileage; //总里程数
	private float accu_fuel; //总油耗
	private float current_fuel;//当前油耗
	/**
	 * Set by the first GPS fix after start, not by the button, and cleared on stop; it gates
	 * sample summing in the receiver, the reset button and which branch onLocationChanged takes.
	 */
	private boolean isInFuelConsumeCompu;//是否处于油耗计算中
	/**
	 * Start point of the segment being measured; moved to the newest fix after each processed fix.
	 */
	private Location LastLocation;
	private Location CurLocation;
	private TextView text_mileage;
	private TextView text_cur_fuel;
	private TextView text_avg_fuel;
	private TextView text_youmen;
	private TextView text_rpm;
	private TextView text_speed;
	private TextView text_debug;
	private ProgressBar progress_cur_fuel;
	private ProgressBar progress_avg_fuel;
	private ProgressBar progress_youmen;
	private ProgressBar progress_rpm;
	private ProgressBar progress_speed;
	private Button btn_begin;
	private Button btn_reset;
	private LocationManager lm; 
	private Timer mTimer;
	/**
	 * Timer period in milliseconds; TIMER_TICKS * mCount / 1000 gives the seconds since the last
	 * processed fix.
	 */
	private int TIMER_TICKS = 25;
	/**
	 * Incremented on the Timer thread but read and reset on the main thread, hence volatile.
	 */
	private volatile int mCount=0;
	/**
	 * TestOil and TestRpm sum the readings at indices 2 and 0 since the last processed fix;
	 * upload_count counts the broadcasts that added to them.
	 */
	private float TestOil=0;
	private float TestRpm=0;
	private int upload_count=0;
	private MsgReceiver msgReceiver;
	private GaugeView mGaugeView; 
	private final double  EARTH_RADIUS = 6378137.0; //赤道半径，单位米

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		MyApp app=(MyApp)getActivity().getApplication();
		View v = inflater.inflate(R.layout.fragment_measure4,container,false);
		lm  = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE); 
		isInFuelConsumeCompu=false;
		mGaugeView=(GaugeView)v.findViewById(R.id.gauge_view1);
		btn_begin=(Button) v.findViewById(R.id.button0_measure4);
		btn_reset=(Button) v.findViewById(R.id.button1_measure4);
		
		text_mileage=(TextView)v.findViewById(R.id.text3_measure4);
		text_cur_fuel=(TextView)v.findViewById(R.id.text5_measure4);
		text_avg_fuel=(TextView)v.findViewById(R.id.text7_measure4);
		text_youmen=(TextView)v.findViewById(R.id.text9_measure4);
		text_rpm=(TextView)v.findViewById(R.id.text802_measure4);
		text_speed=(TextView)v.findViewById(R.id.text806_measure4);
		text_debug=(TextView)v.findViewById(R.id.text_debug_measure4);

		progress_cur_fuel=(ProgressBar) v.findViewById(R.id.progress1_measure4);
		progress_avg_fuel=(ProgressBar) v.findViewById(R.id.progress2_measure4);
		progress_youmen=(ProgressBar) v.findViewById(R.id.progress3_measure4);
		progress_rpm=(ProgressBar) v.findViewById(R.id.progress4_measure4);
		progress_speed=(ProgressBar) v.findViewById(R.id.progress5_measure4);
		// Totals persist under the ACCU_MILEAGE and ACCU_FUEL keys, the same keys written on
		// reset, on every processed fix and in onDestroyView.
		accu_mileage=app.mPreferences.getFloat("ACCU_MILEAGE", 0.0f);
		accu_fuel=app.mPreferences.getFloat("ACCU_FUEL", 0.0f);
		current_fuel=0.0f;
		String str;
		// A BigDecimal built from a float keeps its exact binary value, so setScale(3,
		// ROUND_HALF_UP) is what gives three decimals.
		BigDecimal bd=new BigDecimal(accu_mileage);
		bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
		str=bd.toString()+"Km";
		text_mileage.setText(str);
		// Average display: zero fuel shows dashes, fuel over zero distance shows infinity,
		// otherwise fuel*100/distance; e.g. 0.5 over 10 km gives 5.000L/100Km and a bar of 50, as
		// the bar is the figure capped at 10, times 10.
		if(accu_fuel==0) {
			str="--L/100Km";
			progress_avg_fuel.setProgress(0);
		}
		else if(accu_mileage==0) {
			str="+∞ L/100Km";
			progress_avg_fuel.setProgress(0);
		}
		else {
			bd=new BigDecimal(accu_fuel*100.0f/accu_mileage);
			bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			str=bd.toString()+"L/100Km";
			float fdis=accu_fuel*100.0f/accu_mileage;
			if(fdis>10.0f) fdis=10.0f;
			progress_avg_fuel.setProgress(Float.valueOf(fdis*10.0f).intValue());
		}
		text_avg_fuel.setText(str);
		// current_fuel was just set to 0, so here this always takes the dashes branch.
		if(current_fuel==0) 
		{
			str="--L/100Km";
			progress_cur_fuel.setProgress(0);}
		else {
			bd=new BigDecimal(current_fuel);
			bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			str=bd.toString()+"L/100Km";
			float fdis=current_fuel;
			if(fdis>10) fdis=10;
			progress_cur_fuel.setProgress(Float.valueOf(fdis*10).intValue());
		}
		text_cur_fuel.setText(str);
		// Index 0 holds rpm; the gauge takes thousands, so 3000 becomes 3.0.
		float rpm=app.m_arrayList_meas.get(0).fValue/1000.0f;
		mGaugeView.setTargetValue(rpm);
		int ispeed=0;
		mGaugeView.setDisplayValue(String.valueOf(ispeed+"km/h"));
		
		bd=new BigDecimal(app.m_arrayList_meas.get(1).fValue);
		bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
		String strYouMen=bd.toString()+"%";
		text_youmen.setText(strYouMen);
		progress_youmen.setProgress(Float.valueOf(app.m_arrayList_meas.get(1).fValue).intValue());
		
		text_speed.setText(String.valueOf(ispeed+"km/h"));
		progress_speed.setProgress(0);
		
		float rpm_true=app.m_arrayList_meas.get(0).fValue;
		int irpm=Float.valueOf(rpm_true).intValue();
		text_rpm.setText(String.valueOf(irpm+"r/m"));
		// The bar is rpm as a percent of 15000, truncated and capped at 100; 3000 rpm gives 20.
		int rpm_set=Float.valueOf((float) (rpm_true*100.0f/15000.0)).intValue();//15000为最大转速
		if(rpm_set>100) rpm_set=100;
		progress_rpm.setProgress(rpm_set);
		
		// Registered here and unregistered in onDestroyView; the two must stay paired.
		msgReceiver=new MsgReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE_TEST");
		getActivity().registerReceiver(msgReceiver, intentFilter);
		
		
		btn_begin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button's text is its state: the start label means idle.
				if(btn_begin.getText().toString().equals(getString(R.string.fragment4_btn_name0))){
					// With GPS off, only the settings screen opens; the user must press start
					// again after enabling it.
					if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER ))
					{
						Toast.makeText(getActivity().getApplicationContext(),getString(R.string.commom_tip2), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent,0); 
					}
					else
					{
						lm.getBestProvider(getCriteria(), true);
						lm.addGpsStatusListener(listener);
						// Fixes at most every 1000 ms with no minimum distance; measurement begins
						// with the first fix, not here.
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
						text_debug.setText(getString(R.string.commom_tip3));
						btn_begin.setText(getString(R.string.fragment4_btn_name1));
					}
				}
				else{
					// Stop keeps the totals but cancels the timer and clears the flag, so the next
					// first fix starts a fresh segment.
					lm.removeUpdates(locationListener);
					lm.removeGpsStatusListener(listener);
					isInFuelConsumeCompu=false;
					btn_begin.setText(getString(R.string.fragment4_btn_name0));
					String str="--L/100Km";
					text_cur_fuel.setText(str);
					progress_cur_fuel.setProgress(0);
					if (mTimer!=null) mTimer.cancel(); 
					text_debug.setText("");
				}
			}
		});
		btn_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset is refused while measuring, so totals are zeroed only between runs.
				if (isInFuelConsumeCompu) 
					Toast.makeText(getActivity().getApplicationContext(),getString(R.string.fragment4_tip1), Toast.LENGTH_SHORT).show();
				else
				{
					new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.fragment4_tip2))
					.setMessage(getString(R.string.fragment4_tip3))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						// Zeroes both totals and writes them to preferences at once, so a later
						// onCreateView does not reload the old values.
						public void onClick(DialogInterface dialog, int which) {
							MyApp app=(MyApp)getActivity().getApplication();
							String str;
							accu_mileage=0;
							accu_fuel=0;
							str=String.valueOf(accu_mileage)+"Km";
							text_mileage.setText(str);
							if(accu_fuel==0) {
								str="--L/100Km";progress_avg_fuel.setProgress(0);}
							else if(accu_mileage==0) {
								str="+∞ L/100Km";
							}
							else {
								str=String.valueOf(accu_fuel*100.0f/accu_mileage)+"L/100Km";
							}
							text_avg_fuel.setText(str);
							SharedPreferences.Editor mEditor=app.mPreferences.edit();
							mEditor.putFloat("ACCU_MILEAGE", accu_mileage);
							mEditor.putFloat("ACCU_FUEL", accu_fuel);
							mEditor.commit();
							Toast.makeText(getActivity().getApplicationContext(),getString(R.string.fragment4_tip4), Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							
						}		
					}).show(); 
				}
			}
		});
		return v;
	}

	/**
	 * Saves totals and releases the receiver, timer, GPS updates and GPS status listener acquired
	 * in onCreateView and on start.
	 */
	public void onDestroyView(){
		super.onDestroyView();
		MyApp app=(MyApp)getActivity().getApplication();
		getActivity().unregisterReceiver(msgReceiver);//注销广播接收
		SharedPreferences.Editor mEditor=app.mPreferences.edit();
		mEditor.putFloat("ACCU_MILEAGE", accu_mileage);
		mEditor.putFloat("ACCU_FUEL", accu_fuel);
		mEditor.commit();
		// The timer exists only once a first fix has arrived, hence the null check.
		if (mTimer!=null) mTimer.cancel(); 
		lm.removeUpdates(locationListener); 
		lm.removeGpsStatusListener(listener);
	}
	
	//根据经纬度计算距离
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {  
		// Haversine great-circle distance in metres on a sphere of EARTH_RADIUS; two points 0.001°
		// of latitude apart on one meridian give a = 1.745e-5 rad and about 111.3 m.
		double radLat1 = (lat_a * Math.PI / 180.0);  
		double radLat2 = (lat_b * Math.PI / 180.0);  
		double a = radLat1 - radLat2;  
		double b = (lng_a - lng_b) * Math.PI / 180.0;  
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +  
				Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));  
		s = s * EARTH_RADIUS;  
		return s;  
	}
	private Criteria getCriteria(){  
		Criteria criteria=new Criteria();  
		//设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细  
		criteria.setAccuracy(Criteria.ACCURACY_FINE);  
		//设置是否要求速度  
		criteria.setSpeedRequired(false);  
		// 设置是否允许运营商收费  
		criteria.setCostAllowed(false);  
		//设置是否需要方位信息  
		criteria.setBearingRequired(false);  
		//设置是否需要海拔信息  
		criteria.setAltitudeRequired(false);  
		// 设置对电源的需求  
		criteria.setPowerRequirement(Criteria.POWER_LOW);  
		return criteria;  
	}

	/**
	 * Runs on each measurement-update broadcast: refreshes the rpm gauge and the throttle and rpm
	 * texts and bars, and while measuring adds one sample to the sums the next GPS fix averages.
	 */
	private class MsgReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			MyApp app=(MyApp)getActivity().getApplication();
			float rpm=app.m_arrayList_meas.get(0).fValue/1000.0f;
			mGaugeView.setTargetValue(rpm);
			
			// Unlike onCreateView, the throttle text here is not rounded.
			String strYouMen=String.valueOf(app.m_arrayList_meas.get(1).fValue)+"%";
			text_youmen.setText(strYouMen);
			progress_youmen.setProgress(Float.valueOf(app.m_arrayList_meas.get(1).fValue).intValue());
			
			float rpm_true=app.m_arrayList_meas.get(0).fValue;
			int irpm=Float.valueOf(rpm_true).intValue();
			text_rpm.setText(String.valueOf(irpm+"r/m"));
			int rpm_set=Float.valueOf((float) (rpm_true*100/15000.0)).intValue();//15000为最大转速
			if(rpm_set>100) rpm_set=100;
			progress_rpm.setProgress(rpm_set);
			
			if(isInFuelConsumeCompu){
				TestOil+=app.m_arrayList_meas.get(2).fValue;
				TestRpm+=app.m_arrayList_meas.get(0).fValue;
				upload_count++;
			}
		}	
	}
	/**
	 * Drives the measurement: the first fix after start arms it, and each later fix with speed
	 * closes one segment and updates the totals.
	 */
	private LocationListener locationListener = new LocationListener() {  

		public void onLocationChanged(Location location) 
		{  
			MyApp app=(MyApp)getActivity().getApplication();
			updateView(location);
			CurLocation=location;
			// Fixes without speed skip the update entirely, so ticks and sums keep growing until
			// the next fix that has speed.
			if(isInFuelConsumeCompu &&location.hasSpeed())
			{
				// m/s times 3.6 gives km/h, and 3 is added from 10 km/h up, so 5 m/s shows
				// 21.0km/h.
				double speed=location.getSpeed()*3.6;
				if(speed>=10.0) speed+=3;
				BigDecimal bd=new BigDecimal(speed);
				bd=bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				mGaugeView.setDisplayValue(String.valueOf(bd)+"km/h");
				text_speed.setText(String.valueOf(bd)+"km/h");
				// The speed bar is half the km/h, so 200 km/h fills it.
				float spd_set=(float)(speed/2.0);
				int spd_copy=Float.valueOf(spd_set).intValue();
				if(spd_copy>100) spd_copy=100;
				progress_speed.setProgress(spd_copy);
				// With no sample since the last fix the averages are 0, not 0/0.
				float testoil=upload_count==0?0:TestOil/upload_count;
				float testRpm=upload_count==0?0:TestRpm/upload_count;
				int count=mCount;
				// Worked example: averages of 2000 and 3 give 3000 per minute; 40 ticks of 25 ms
				// are 1 s, so oil_total = 3000/60*1 = 50.
				float oil_per_min=(float)(testRpm*testoil/2.0);
				float oil_total=oil_per_min/60.0f*(TIMER_TICKS*count)/1000.0f;
				double lat_a=LastLocation.getLatitude();
				double lng_a=LastLocation.getLongitude();
				double lat_b=location.getLatitude();
				double lng_b=location.getLongitude();
				double d=gps2m(lat_a,lng_a,lat_b,lng_b);
				if(d<1) {
					//移动不足1米，不计里程
					d=0.0;
				}
				// Distance is added in km and fuel as oil_total times 1e-6; with 50 over 20 m the
				// totals grow by 0.02 and 0.00005.
				accu_mileage+=0.001*d;
				accu_fuel+=(oil_total*0.001)*0.001;
				String str;
				// Under 1 m the distance counts as zero, so any fuel shows infinity and none shows
				// zero.
				if(d<1){
					if(oil_total!=0) {
						str="+∞ L/100Km";
						progress_cur_fuel.setProgress(0);
					}
					else  {
						str="0L/100Km";
						progress_cur_fuel.setProgress(0);
					}
				}
				else{
					// Same scale as the totals, oil_total*1e-6 per km times 100; 50 over 20 m
					// gives 0.25L/100Km and a bar of 2.
					float curoil=(float)(oil_total/(0.001*d)*100/1000.0*0.001);
					bd=new BigDecimal(curoil);
					bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
					str= bd.toString()+"L/100Km";
					float fdis=(float)(oil_total/(0.001*d)*100/1000.0*0.001);
					if(fdis>10.0f) fdis=10.0f;
					progress_cur_fuel.setProgress(Float.valueOf(fdis*10.0f).intValue());
				}			
				text_cur_fuel.setText(str);	
				bd=new BigDecimal(accu_mileage);
				bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
				str=bd.toString()+"Km";
				text_mileage.setText(str);	
				
				if(accu_fuel==0) {
					str="--L/100Km";
					progress_avg_fuel.setProgress(0);
				}
				else if(accu_mileage==0) {
					str="+∞ L/100Km";
					progress_avg_fuel.setProgress(0);
				}
				else {
					bd=new BigDecimal(accu_fuel*100.0f/accu_mileage);
					bd=bd.setScale(3, BigDecimal.ROUND_HALF_UP);
					str=bd.toString()+"L/100Km";
					float fdis=accu_fuel*100.0f/accu_mileage;
					if(fdis>10.0f) fdis=10.0f;
					progress_avg_fuel.setProgress(Float.valueOf(fdis*10.0f).intValue());
				}			
				text_avg_fuel.setText(str);
				// Totals are written on every processed fix, not only in onDestroyView.
				SharedPreferences.Editor mEditor=app.mPreferences.edit();
				mEditor.putFloat("ACCU_MILEAGE", accu_mileage);
				mEditor.putFloat("ACCU_FUEL", accu_fuel);
				mEditor.commit();
				// Clearing the ticks and sums and moving LastLocation to this fix starts the next
				// segment, so each fix covers only the time and samples since the previous one.
				mCount=0;
				upload_count=0;
				TestOil=0;
				TestRpm=0;
				LastLocation=CurLocation;
			}
			
			// First fix after start: clears the counters, anchors LastLocation here and starts the
			// timer. The flag is set only after that, so the block above never runs with
			// LastLocation unset.
			if(!isInFuelConsumeCompu){
				mCount=0;
				TestOil=0;
				TestRpm=0;
				upload_count=0;
				LastLocation=CurLocation;
				 
				mTimer = new Timer();  
				mTimer.schedule(new TimerTask() 
				{  
					public void run() 
					{  
						mCount++;
						// The count wraps to 0 at 65500, about 1637 s of ticks.
						if(mCount==65500) mCount =0;
					} 
				}, TIMER_TICKS,TIMER_TICKS);//每隔TIMER_TICKS毫秒计数一次
				isInFuelConsumeCompu=true;		
			}
		}  

		public void onStatusChanged(String provider, int status, Bundle extras) 
		{  
			switch(status) 
			{ 
			case LocationProvider.OUT_OF_SERVICE://服务区外 
				text_debug.setText(getString(R.string.commom_tip5));
				break; 
			case LocationProvider.TEMPORARILY_UNAVAILABLE://暂停服务 
				text_debug.setText(getString(R.string.commom_tip6));
				break; 
			case LocationProvider.AVAILABLE://可获得 
				text_debug.setText(getString(R.string.commom_tip4));
				break; 
			} 
		}  
		//提供者可用时触发函数 
		public void onProviderEnabled(String provider) 
		{ 
			text_debug.setText(getString(R.string.commom_tip7));
		} 
		//提供者不可用时触发函数 
		public void onProviderDisabled(String provider) 
		{  
			text_debug.setText(getString(R.string.commom_tip8));
		}  
	};  
	/**
	 * Registered on start and removed on stop and in onDestroyView; only first-fix and stop events
	 * change the debug text.
	 */
	GpsStatus.Listener listener = new GpsStatus.Listener() 
	{
		public void onGpsStatusChanged(int event) 
		{ //状态改变的消息 
			switch (event) 
			{
			case GpsStatus.GPS_EVENT_FIRST_FIX://第一次定位
				text_debug.setText(getString(R.string.commom_tip9));
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS://卫星状态改变 
				GpsStatus gpsStatus=lm.getGpsStatus(null); //获取当前状态
				int maxSatellites = gpsStatus.getMaxSatellites(); //获取卫星颗数的默认最大值 
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator(); 
				int count = 0; 
				while (iters.hasNext() && count <= maxSatellites) 
				{
					iters.next(); 
					count++; 
				}
				break; 
			case GpsStatus.GPS_EVENT_STOPPED://定位结束 
				text_debug.setText(getString(R.string.commom_tip10));
				break; 
			} 
		}  
	};  
	/**
	 * Shows the fix's longitude, then its latitude, after label strings; a null fix clears the
	 * text.
	 */
	private void updateView(Location location) 
	{
		if (location != null) 
		{
			text_debug.setText(getString(R.string.fragment4_tip5));
			text_debug.append(String.valueOf(location.getLongitude()));
			text_debug.append(getString(R.string.fragment4_tip6));
			text_debug.append(String.valueOf(location.getLatitude()));  
		}
		else
		{
			text_debug.getEditableText().clear();
		}
	}  

}
