/*
 * Shows the manager menu: a custom action bar whose back image finishes this screen, and three
 * buttons that each open another screen. The action bar is set up before setContentView. The
 * buttons are wired after it, because findViewById only finds views once the layout is set.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Manager menu, opened after the manager code was accepted.
 */
public class ActivityManager extends Activity {

	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar = getActionBar();
		// Only the custom view is displayed, so the title text and back image come from
		// back_title_info rather than the default title.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText("管理员");
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(R.layout.activity_manager);

		openOnClick(R.id.button_param_manager, ActivityParamModify.class);
		openOnClick(R.id.button_vehicle_manager, ActivityVehicleInfo.class);
		openOnClick(R.id.button_remote_manager, ActivitySetRemoteService.class);
	}

	/**
	 * Each click starts a new instance of the given screen class on top of this one, which stays
	 * on the back stack.
	 */
	private void openOnClick(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityManager.this, screen));
			}
		});
	}
}
