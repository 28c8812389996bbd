/*
 * Builds a vertical LinearLayout from a panel frame and a text handle. A click on the handle flips
 * the open flag, and updateState shows or hides the panel, swaps the arrow text and switches the
 * layout height between openHeight and wrap_content.
 */
package com.example.honzenproj;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Vertical drawer: a panel above a handle; the handle toggles open (width x openHeight) and closed (handle only).
public class CustomSlidingDrawer extends LinearLayout
{
	private final int openHeight;
	private final FrameLayout panelContainer;
	private final TextView handle;
	private boolean open = true;

	public CustomSlidingDrawer(Context context, View otherView, int width, int openHeight, int closedHeight) {
		super(context);
		this.openHeight = openHeight;
		setOrientation(VERTICAL);
		// The layout params must be set before updateState runs at the end of the constructor,
		// because it reads and changes them.
		setLayoutParams(new LinearLayout.LayoutParams(width, openHeight));

		panelContainer = new FrameLayout(context);
		// Height 0 with weight 1 gives the panel whatever the handle leaves of the drawer's
		// height.
		addView(panelContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		handle = new TextView(context);
		handle.setGravity(Gravity.CENTER);
		handle.setBackgroundColor(Color.LTGRAY);
		handle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open = !open;
				updateState();
			}
		});
		addView(handle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		updateState();
	}

	public void fillPanelContainer(View panel) {
		// Any earlier panel is removed, so the frame holds at most one child.
		panelContainer.removeAllViews();
		panelContainer.addView(panel, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private void updateState() {
		panelContainer.setVisibility(open ? View.VISIBLE : View.GONE);
		handle.setText(open ? "\u25B2" : "\u25BC");
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = open ? openHeight : LayoutParams.WRAP_CONTENT;
		setLayoutParams(lp);
	}
}
