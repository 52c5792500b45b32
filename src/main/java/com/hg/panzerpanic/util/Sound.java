/*
 * Holds one static MediaPlayer per game sound and music clip, created lazily from raw resources
 * and shared across the app. loadMenuSounds creates only the looping main theme from a given
 * context, while loadSounds creates every clip from GameThread.mContext, so that context must be
 * set before it runs. playSound starts a single clip from the beginning, stopSound rewinds one,
 * and pauseSounds rewinds them all. The one Sound instance made by initSound carries the enabled
 * and paused flags that playSound and pauseSounds read, so initSound must run before either of
 * them.
 */
package com.hg.panzerpanic.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanicfree.R;

public class Sound {
	
	public static MediaPlayer mCollectPowerup;
	public static MediaPlayer mPowerupRepair;
	public static MediaPlayer mPowerupTank;
	public static MediaPlayer mPowerupInk;
	public static MediaPlayer mPowerupTurbo;
	
	public static MediaPlayer mTankFire1;
	public static MediaPlayer mTankFire2;
	public static MediaPlayer mTankExplodes1;
	public static MediaPlayer mTankExplodes2;
	public static MediaPlayer mTankDrive;
	public static MediaPlayer mTankDriveFast;
	
	public static MediaPlayer mProjectileHitTank;
	public static MediaPlayer mProjectileHitDebris;
	public static MediaPlayer mProjectileHitGround;
	public static MediaPlayer mPowerupBoxLanded;
	
	public static MediaPlayer mMainTheme;
	public static MediaPlayer mJingle1;
	public static MediaPlayer mJingle2;
	public static MediaPlayer mJingle3;
	public static MediaPlayer mJingle4;
	public static MediaPlayer mJingle5;
	public static MediaPlayer mJingle6;
	
	/**
	 * Checked by playSound; false keeps every clip from starting but does not stop one that is
	 * already running.
	 */
	public boolean soundEnabled = true;
	/**
	 * Set by pauseSounds only when the main theme was playing at that moment; nothing in this
	 * class clears it again.
	 */
	public boolean soundsPaused = false;
	
	private static Sound singleton;
	
	
	/**
	 * Initialisiert das Singleton.
	 * Sollte ganz am Anfang der App einmalig aufgerufen werden.
	 */
	public static void initSound() {
		// Repeated calls keep the first instance, so flags already set on it survive.
		if (singleton == null) {
			singleton = new Sound();
		}
	}
	
	/**
	 * @return der Sound-Object Instanz.
	 */
	public static Sound getSound() {
		// Null until initSound has run; playSound and pauseSounds dereference the result without a
		// check.
		return singleton;
	}
	
	/**
	 * Läd die Sounds des Hauptmenüs.
	 * 
	 * @param c
	 */
	public static void loadMenuSounds(Context c) {
		// Skipped if loadSounds already created the theme, so only one theme player exists.
		if (mMainTheme == null) {
			mMainTheme = MediaPlayer.create(c, R.raw.panzerpanic_maintheme); mMainTheme.setLooping(true);
		}
	}
	
	/**
	 * Each null check makes repeated calls cheap and keeps players that already exist, including a
	 * theme made by loadMenuSounds.
	 */
	public static void loadSounds() {
		if (mCollectPowerup == null) {
			mCollectPowerup = MediaPlayer.create(GameThread.mContext, R.raw.kiste_eingesammelt);
		}
		if (mPowerupRepair == null) {
			mPowerupRepair = MediaPlayer.create(GameThread.mContext, R.raw.kiste_enthaelt_reparaturkit);
		}
		if (mPowerupTank == null) {
			mPowerupTank = MediaPlayer.create(GameThread.mContext, R.raw.kiste_enthaelt_extrapanzer);
		}
		if (mPowerupInk == null) {
			mPowerupInk = MediaPlayer.create(GameThread.mContext, R.raw.kiste_enthaelt_tinte);
		}
		if (mPowerupTurbo == null) {
			mPowerupTurbo = MediaPlayer.create(GameThread.mContext, R.raw.kiste_enthaelt_turboboost);
		}
		
		if (mTankFire1 == null) {
			mTankFire1 = MediaPlayer.create(GameThread.mContext, R.raw.panzer_feuert_1);
		}
		if (mTankFire2 == null) {
			mTankFire2 = MediaPlayer.create(GameThread.mContext, R.raw.panzer_feuert_2);
		}
		if (mTankExplodes1 == null) {
			mTankExplodes1 = MediaPlayer.create(GameThread.mContext, R.raw.panzer_explodes_1);
		}
		if (mTankExplodes2 == null) {
			mTankExplodes2 = MediaPlayer.create(GameThread.mContext, R.raw.panzer_explodes_2);
		}
		if (mTankDrive == null) {
			// The two drive clips and the main theme loop until they are stopped.
			mTankDrive = MediaPlayer.create(GameThread.mContext, R.raw.panzer_faehrt); mTankDrive.setLooping(true);
		}
		if (mTankDriveFast == null) {
			mTankDriveFast = MediaPlayer.create(GameThread.mContext, R.raw.panzer_faehrt_schnell); mTankDriveFast.setLooping(true);
		}
		
		if (mProjectileHitTank == null) {
			mProjectileHitTank = MediaPlayer.create(GameThread.mContext, R.raw.geschoss_trifft_panzer_big);
		}
		if (mProjectileHitDebris == null) {
			mProjectileHitDebris = MediaPlayer.create(GameThread.mContext, R.raw.geschoss_trifft_hindernis_big);
		}
		if (mProjectileHitGround == null) {
			mProjectileHitGround = MediaPlayer.create(GameThread.mContext, R.raw.geschoss_trifft_boden_big);
		}
		
		if (mPowerupBoxLanded == null) {
			mPowerupBoxLanded = MediaPlayer.create(GameThread.mContext, R.raw.kiste_gelandet);
		}
		
		if (mMainTheme == null) {
			mMainTheme = MediaPlayer.create(GameThread.mContext, R.raw.panzerpanic_maintheme); mMainTheme.setLooping(true);
		}
		
		if (mJingle1 == null) {
			mJingle1 = MediaPlayer.create(GameThread.mContext, R.raw.jingle1);
		}
		if (mJingle2 == null) {
			mJingle2 = MediaPlayer.create(GameThread.mContext, R.raw.jingle2);
		}
		if (mJingle3 == null) {
			mJingle3 = MediaPlayer.create(GameThread.mContext, R.raw.jingle3);
		}
		if (mJingle4 == null) {
			mJingle4 = MediaPlayer.create(GameThread.mContext, R.raw.jingle4);
		}
		if (mJingle5 == null) {
			mJingle5 = MediaPlayer.create(GameThread.mContext, R.raw.jingle5);
		}
		if (mJingle6 == null) {
			mJingle6 = MediaPlayer.create(GameThread.mContext, R.raw.jingle6);
		}
	}
	
	public static void playSound(MediaPlayer mp) {
		// A clip that is already playing is not restarted, so rapid repeated triggers play it
		// once; mp must be non-null here, unlike in stopSound.
		if (!mp.isPlaying() && getSound().soundEnabled) {
			mp.seekTo(0);
			mp.start();
		}
	}
	
	public static void stopSound(MediaPlayer mp) {
		if (mp != null && mp.isPlaying()) {
			// Pausing and seeking to zero acts as a stop that leaves the player reusable by
			// playSound; a null player, such as one not yet loaded, is skipped.
			mp.pause();
			mp.seekTo(0);
		}
	}
	
	public static void pauseSounds() {
		// Checked before the theme is stopped below, since afterwards isPlaying would report
		// false.
		if (mMainTheme != null && mMainTheme.isPlaying()) {
			getSound().soundsPaused = true;
		}
		
		stopSound(mCollectPowerup);
		stopSound(mPowerupRepair);
		stopSound(mPowerupTank);
		stopSound(mPowerupInk);
		stopSound(mPowerupTurbo);
		stopSound(mTankFire1);
		stopSound(mTankFire2);
		stopSound(mTankExplodes1);
		stopSound(mTankExplodes2);
		stopSound(mTankDrive);
		stopSound(mTankDriveFast);
		stopSound(mProjectileHitTank);
		stopSound(mProjectileHitDebris);
		stopSound(mProjectileHitGround);
		stopSound(mPowerupBoxLanded);
		
		stopSound(mMainTheme);	
		stopSound(mJingle1);
		stopSound(mJingle2);
		stopSound(mJingle3);
		stopSound(mJingle4);
		stopSound(mJingle5);
		stopSound(mJingle6);
	}
}
