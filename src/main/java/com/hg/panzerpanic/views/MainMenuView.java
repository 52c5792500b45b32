package com.hg.panzerpanic.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanicfree.R;

/**
 * View für das Hauptmenü. Enthält alle
 * Buttons des Hauptmenüs.
 */
public class MainMenuView extends RelativeLayout implements View.OnClickListener {

	public MainMenuView(Context context) {
		super(context);
	}
	
	public MainMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// playSound also skips the start when the sound flag is off, so the theme stays silent
		// then.
		if (!Sound.mMainTheme.isPlaying()) Sound.playSound(Sound.mMainTheme);
		
		int i = this.getChildCount();
		while (--i >= 0) {
			View v = this.getChildAt(i);
			if (v.isClickable()) v.setOnClickListener(this);
			if (v.getId() == R.id.main_btn_sound) {
				if (Sound.getSound().soundEnabled) ((ImageButton)v).setImageResource(R.drawable.btn_sound_on);
				else ((ImageButton)v).setImageResource(R.drawable.btn_sound_off);
			}
		}
		
		/* setze angezeigten Highscore */
		final int one = GameThread.mHighscore % 10;
		// For a score of 472: one = 2, ten = (72 - 2) / 10 = 7, hundred = (472 - 70 - 2) / 100 =
		// 4.
		final int ten = (((GameThread.mHighscore % 100) - one) / 10);
		final int hundred = (((GameThread.mHighscore) - (ten*10) - one) / 100);
		ImageView iv = (ImageView) this.findViewById(R.id.hs_one);
		// Assumes that hs_0 to hs_9 have consecutive resource ids.
		iv.setImageResource(R.drawable.hs_0 + one); 
		iv = (ImageView) this.findViewById(R.id.hs_ten);
		iv.setImageResource(R.drawable.hs_0 + ten);
		iv = (ImageView) this.findViewById(R.id.hs_hundred);
		iv.setImageResource(R.drawable.hs_0 + hundred);
		
		/* Aufräumen */
		RenderThread.clear();
		// These run on every attach, so each time the menu is shown again.
		GameThread.clear();
		Battlefield.clear();
	}
	
	public void onClick(View view) {
		int id = view.getId();
		
		Main.mInstance.buttonFeedback(view);
		
		switch (id) {
		case R.id.main_btn_one_player:
			Main.mInstance.startGame();
			// The mode flag is written after startGame, so GameThread.mSingleton must exist once
			// startGame has returned.
			GameThread.mSingleton.startArcade = true;
			// Clears the pressed look, since the same button view is shown again on the next
			// visit.
			view.setPressed(false);
			break;
		case R.id.main_btn_two_player:
			Main.mInstance.startGame();
			GameThread.mSingleton.startArcade = false;
			view.setPressed(false);
			break;
		case R.id.main_btn_help:
			Main.mInstance.viewID = R.layout.menu_help;
			Main.mInstance.setContentView(SplashView.helpMenu);
			view.setPressed(false);
			break;
		case R.id.main_btn_buy:
			Main.mInstance.viewID = R.layout.menu_purchase;
			Main.mInstance.setContentView(R.layout.menu_purchase);
			break;
		case R.id.main_btn_sound:
			// Toggles the shared flag and swaps the button image to match; turning sound off stops
			// the theme, turning it on restarts it from the beginning.
			if (Sound.getSound().soundEnabled) {
				Sound.getSound().soundEnabled = false;
				((ImageButton)view).setImageResource(R.drawable.btn_sound_off);
				Sound.stopSound(Sound.mMainTheme);
			} else {
				Sound.getSound().soundEnabled = true;
				((ImageButton)view).setImageResource(R.drawable.btn_sound_on);
				Sound.playSound(Sound.mMainTheme);
			}
			break;
		case R.id.main_btn_language:
			Main.mInstance.viewID = R.layout.menu_language_selection;
			Main.mInstance.setContentView(R.layout.menu_language_selection);
			break;
		case R.id.main_btn_copyright:
			Resources r = Main.mInstance.getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(Main.mInstance);
			builder.setMessage(
					(r.getString(R.string.T_COPYRIGHT_01)) + " " + (r.getString(R.string.T_VENDOR)) + "\n" +
					(r.getString(R.string.T_APPNAME_FREE)) + "\n" + 
					(r.getString(R.string.T_VERSION)) + "\n\n" + 
					(r.getString(R.string.T_COPYRIGHT_JBOX2D)));
			// Not cancelable, so only the Ok button closes the dialog.
			builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();	
			alert.show();
			break;
		default:
			break;
		}
	}
}
