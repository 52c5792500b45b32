/*
 * Asks whether sound should be on, stores the answer in the shared Sound flag and then switches
 * the activity to the prebuilt main menu view. Attaching the view wires every clickable child to
 * this listener and marks the question as asked on Main.
 */
package com.hg.panzerpanic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanicfree.R;

/**
 * View der Anfrage, ob beim Start der App der Sound
 * angeschaltet sein soll.
 */
public class AskSoundView extends RelativeLayout implements View.OnClickListener {

	public AskSoundView(Context context) {
		super(context);
	}
	
	public AskSoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		int i = this.getChildCount();
		while (--i >= 0) {
			View v = this.getChildAt(i);
			// Only clickable children get this listener; the others stay inert.
			if (v.isClickable()) v.setOnClickListener(this);
		}
		
		Main.mInstance.mAskSound = true;
	}
	
	public void onClick(View view) {
		int id = view.getId();
		
		Main.mInstance.buttonFeedback(view);
		
		switch (id) {
		case R.id.sound_on:
			Sound.getSound().soundEnabled = true;
			// The view swap is posted to the UI thread; SplashView.mainMenu must already be
			// inflated by then.
			Main.mInstance.runOnUiThread(new Runnable() {
				public void run() {
					Main.mInstance.viewID = R.layout.menu_main;
					Main.mInstance.setContentView(SplashView.mainMenu);
				}
			});
			break;
		case R.id.sound_off:
			Sound.getSound().soundEnabled = false;
			Main.mInstance.runOnUiThread(new Runnable() {
				public void run() {
					Main.mInstance.viewID = R.layout.menu_main;
					Main.mInstance.setContentView(SplashView.mainMenu);
				}
			});
			break;
		default:
			break;
		}
	}
}
