/*
 * Steps through four help pages, help_cam, help_move, help_shoot and help_boxes, showing one at a
 * time. Tapping the visible page hides it and shows the next; tapping the last one returns to the
 * main menu after making the first page visible again. The help_next button forwards its click to
 * whichever page is visible at that moment.
 */
package com.hg.panzerpanic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanicfree.R;

/**
 * View für die Spielanleitung im Hauptmenü.
 */
public class HelpMenuView extends RelativeLayout implements View.OnClickListener {

	public HelpMenuView(Context context) {
		super(context);
	}
	
	public HelpMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();		
		
		// setup listener
		int i = this.getChildCount();
		// Every attach starts again at the first page, because the same help view instance is
		// shown again from the main menu.
		while (--i >= 0) {
			View v = this.getChildAt(i);
			switch (v.getId()) {
			case R.id.help_cam:
				v.setVisibility(View.VISIBLE);				
				v.setOnClickListener(this);
				break;
			case R.id.help_move:
				v.setVisibility(View.INVISIBLE);
				v.setOnClickListener(this);
				break;
			case R.id.help_shoot:
				v.setVisibility(View.INVISIBLE);
				v.setOnClickListener(this);
				break;
			case R.id.help_boxes:
				v.setVisibility(View.INVISIBLE);
				v.setOnClickListener(this);
				break;
			case R.id.help_next:
				v.setOnClickListener(this);
				break;
			default: 
				break;
			}
		}
	}
	
	public void onClick(View view) {
		final int id = view.getId();
		
		Main.mInstance.buttonFeedback(view);
		
		switch (id) {
		case R.id.help_cam:
			view.setVisibility(View.INVISIBLE);				
			view.getRootView().findViewById(R.id.help_move).setVisibility(View.VISIBLE);
			break;
		case R.id.help_move:
			view.setVisibility(View.INVISIBLE);
			view.getRootView().findViewById(R.id.help_shoot).setVisibility(View.VISIBLE);
			break;
		case R.id.help_shoot:
			view.setVisibility(View.INVISIBLE);
			view.getRootView().findViewById(R.id.help_boxes).setVisibility(View.VISIBLE);
			break;
		case R.id.help_boxes:
			view.setVisibility(View.INVISIBLE);
			// Restoring the first page before leaving keeps exactly one page visible when this
			// view is shown next.
			view.getRootView().findViewById(R.id.help_cam).setVisibility(View.VISIBLE);
			Main.mInstance.viewID = R.layout.menu_main;
			Main.mInstance.setContentView(SplashView.mainMenu);
			break;
		case R.id.help_next:
			// Finds the visible page and handles it as if it were tapped; the break after each hit
			// stops a later page from also advancing in the same click. If no page is visible,
			// nothing happens.
			View v = view.getRootView().findViewById(R.id.help_cam);
			if (v.getVisibility() == View.VISIBLE) {
				onClick(v);
				break;
			}
			
			v = view.getRootView().findViewById(R.id.help_move);
			if (v.getVisibility() == View.VISIBLE) {
				onClick(v);
				break;
				}
			
			v = view.getRootView().findViewById(R.id.help_shoot);
			if (v.getVisibility() == View.VISIBLE) {
				onClick(v);
				break;
			}
			
			v = view.getRootView().findViewById(R.id.help_boxes);
			if (v.getVisibility() == View.VISIBLE) {
				onClick(v);
				break;
			}
			
			break;
		default:
			break;
		}
	}
}
