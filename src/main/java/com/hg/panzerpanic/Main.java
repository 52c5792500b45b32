/*
 * Hosts the game as the Android activity: it loads the native library, registers itself as the
 * static singleton, restores the saved language and shows the splash layout. startGame swaps in
 * the ad layout with the GL surface, gives one RenderThread both EGL config choice and rendering,
 * sets the ad publisher ID and starts the game thread. Lifecycle callbacks switch the keyguard
 * lock, pause or resume sound, and pass pause and resume to the surface and GameThread. viewID
 * records the layout on screen (-1 for the game surface), and the back key and the language list
 * use it to pick where to go next.
 */
package com.hg.panzerpanic;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.gfx.GLSurface;
import com.hg.panzerpanic.util.LanguageListAdapter;
import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Locale;

public class Main extends Activity
{
	/**
	 * Index of the chosen language, -1 until one is loaded or picked; setLanguage stores 0 to 7
	 * here.
	 */
	public int mLanguageID = -1;
	/**
	 * When false, picking a language leads on to the sound prompt and the back button stays
	 * hidden; when true, both lead back to the main menu.
	 */
	public boolean mAskSound = false;

	/**
	 * Static, so it is created once per process; resume disables it, and pause re-enables it
	 * unless the activity is finishing.
	 */
	public static volatile KeyguardManager.KeyguardLock keyGuard;
	
	/**
	 * Set just before finish() from the back key, so onPause keeps the keyguard disabled.
	 */
	public boolean isFinishing = false;
	
	public float densityScaleValue;
	
	// Currently shown view
	public int viewID;

	/**
	 * Instance of the game
	 */
	public static Main mInstance;

	static
	{
		// Runs once when the class loads, before any activity instance exists.
		System.loadLibrary("PanzerPanic");
	}

	/**
	 * Sets the singleton instance of the main class
	 * 
	 * @param main
	 *            The instance of the game
	 */
	public static void setSingleton(Main main)
	{	
		// setLanguage and the list listeners reach the activity through mInstance, so it must be
		// set before loadOptions runs.
		mInstance = main;
		Sound.initSound();
	}

	/*
	 * Creates our application
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Main.setSingleton(this);
		
		// For example, a DENSITY_SCALE of 240 gives 1.5 and 160 gives 1.0.
		densityScaleValue = getResources().getInteger(R.integer.DENSITY_SCALE) / 160.0f;
		
		// Must come after setSingleton, since loadOptions and setLanguage read resources through
		// mInstance.
		loadOptions();

		// Volume keys then change the music stream, which onKeyDown leaves to the system.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		viewID = R.layout.splash; 
		setContentView(R.layout.splash);
		
		if (keyGuard == null)
		{
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyGuard = km.newKeyguardLock("com.hg.panzerpanic");
		}
	}
	
	/**
	 * Creates the game views and GL surface 
	 */
	public void startGame()
	{
		// Returns the existing thread if one was already made, so the static game state is set up
		// only once.
		GameThread.create(this);

		setContentView(R.layout.ad);
		GLSurface glSurfaceView = (GLSurface) findViewById(R.id.GLSurface);
		mGLSurfaceView = glSurfaceView;
		RenderThread renderer = new RenderThread(this);
		// The same RenderThread picks the EGL config and renders; the chooser has to be set before
		// setRenderer.
		mGLSurfaceView.setEGLConfigChooser(renderer);
		mGLSurfaceView.setRenderer(renderer);
		glSurfaceView.setId(R.id.surfaceview);
		glSurfaceView.setKeepScreenOn(true);
		// -1 marks the game surface as the shown view, so the back key asks the game mode to
		// close.
		viewID = -1;

		// .config file can override admob publisher ID
		InputStream is = null;
		// The built-in ID stays unless the config asset supplies a usable override.
		String publisherID = AdManager.getPublisherId(this);

		try
		{
			is = getAssets().open("config", AssetManager.ACCESS_BUFFER);

			if (is != null)
			{
				DataInputStream dis = new DataInputStream(is);
				String line = dis.readLine();

				while (line != null)
				{
					if (line.startsWith("publisher="))
					{
						String temp = line.replace("publisher=", "").trim();

						// An override counts only if its length matches the default; for example
						// "publisher= X1 " becomes "X1", used only when the default also has 2
						// characters.
						if (temp.length() == publisherID.length())
							publisherID = temp;

						// only the first publisher entry counts
						break;
					}

					line = dis.readLine();
				}

				dis.close();
			}
		}
		catch (Exception e)
		{
			// Any failure while reading the asset, including a missing file, restores the built-in
			// ID.
			publisherID = AdManager.getPublisherId(this);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e2)
			{
			}
		}

		AdManager.setPublisherId(publisherID);

		AdView adView = (AdView) findViewById(R.id.ad);
		adView.setAdListener(new AdListener());

		// Thread.start throws if this thread was already started, and that exception is swallowed
		// here.
		try
		{
			// Initialise engine thread, but wait until OpenGL is ready to go
			GameThread.mSingleton.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Is called when we resume from a paused state.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (keyGuard != null)
			keyGuard.disableKeyguard();

		// The main theme restarts only if sound is enabled and pauseSounds had paused it.
		if (Sound.getSound().soundEnabled && Sound.getSound().soundsPaused)
		{
			Sound.playSound(Sound.mMainTheme);
			Sound.getSound().soundsPaused = false;
		}

		// mGLSurfaceView stays null until startGame, so menus skip the game resume.
		if (mGLSurfaceView != null)
		{
			GameThread.onSystemResume();
			mGLSurfaceView.onResume();

			try
			{
				synchronized (this)
				{
					// Wakes any thread waiting on this activity's monitor.
					this.notifyAll();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Is called when we pause or get interrupted
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// After a back-key exit the keyguard stays disabled; any other pause re-enables it so the
		// device lock returns.
		if (keyGuard != null)
			if (!isFinishing)
			{
				keyGuard.reenableKeyguard();
			}
			else
			{
				keyGuard.disableKeyguard();
			}

		Sound.pauseSounds();

		if (mGLSurfaceView != null)
		{
			mGLSurfaceView.onPause();
			GameThread.onSystemPause();
		}
	}

	/**
	 * Handles the back and search keys; all other keys are left to the system
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				handled = true;
				switch(viewID)
				{
					case -1: 
						// Sets a flag for the game mode to act on; the game mode is null until the
						// renderer creates it.
						if (Gamemode.getGamemode() != null)
							Gamemode.getGamemode().mFlagRequestCloseGame = true;
						break;
					case R.layout.menu_language_selection:
						// During first-run language selection (mAskSound false) back does nothing.
						if (mAskSound) 
						{
							viewID = R.layout.menu_main;
							setContentView(SplashView.mainMenu);
						}
						break;
					
					// Back is ignored on the sound prompt.
					case R.layout.menu_ask_sound:
						break;
					
					case R.layout.menu_help:
					case R.layout.menu_purchase:
						viewID = R.layout.menu_main;
						setContentView(SplashView.mainMenu);
						break;
					case R.layout.menu_main:
					case R.layout.splash:
						// Set before finish() so onPause sees it.
						isFinishing = true;
						finish();
						break;
				}
				break;

			case KeyEvent.KEYCODE_SEARCH:
				// Only acts while the game surface exists and a game mode is running.
				if (mGLSurfaceView != null && Gamemode.getGamemode() != null)
					Gamemode.getGamemode().mFlagNextTank = true;
				handled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				/* Let the system handle the volume buttons */
				break;
		}

		// False for volume and all other keys, so the system handles them.
		return handled;
	}

	public void onDestroy()
	{
		super.onDestroy();
		// Ending the process also discards all static state, such as mInstance and the thread
		// singletons.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	public void buttonFeedback(View v){
		// Only when the resource flag is 1; the flags make the feedback ignore the view and system
		// haptic settings.
		if(mInstance.getResources().getInteger(R.integer.PERFORM_HAPTIC_FEEDBACK) == 1)
        	v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}
	
	/**
	 * Runs after each setContentView and wires things up only when the new layout contains the
	 * language list.
	 */
	public void onContentChanged() 
	{
		ListView list = (ListView) findViewById(R.id.languagelist);
		if(list != null) 
		{
			final LanguageListAdapter adapter = new LanguageListAdapter();
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
				{
					mInstance.buttonFeedback(view);
					// The list position is used directly as the language index.
					setLanguage(position);
					if (!mInstance.mAskSound) 
					{
						mInstance.viewID = R.layout.menu_ask_sound;
						mInstance.setContentView(R.layout.menu_ask_sound);
					} else 
					{
						mInstance.viewID = R.layout.menu_main;
						mInstance.setContentView(SplashView.mainMenu);
					}
				}
			});
			View back = findViewById(R.id.back);
			if (back != null) 
			{
				if (!mAskSound) 
				{
					back.setVisibility(View.INVISIBLE);
				} 
				else 
				{
					back.setVisibility(View.VISIBLE);
					back.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							mInstance.buttonFeedback(v);
							mInstance.viewID = R.layout.menu_main;
							mInstance.setContentView(SplashView.mainMenu);
						}
					});
				}
			}
			
		}
	}
	
	public static void setLanguage(int language) 
	{
		Locale loc;
		// For example, position 2 gives German; any index outside 1 to 7 falls to English and is
		// stored as 0.
		switch (language) 
		{
		case 1:
			loc = new Locale("ru");
			break;
		case 2:
			loc = Locale.GERMAN;
			break;
		case 3:
			loc = Locale.FRENCH;
			break;
		case 4:
			loc = new Locale("es");
			break;
		case 5:
			loc = Locale.SIMPLIFIED_CHINESE;
			break;
		case 6:
			loc = Locale.TRADITIONAL_CHINESE;
			break;
		case 7:
			loc = Locale.ITALIAN;
			break;
		default:
			loc = Locale.ENGLISH;
			language = 0;
			break;
		}
		Locale.setDefault(loc);
		Configuration config = new Configuration();
		config.locale = loc;
		// Updating the base context's resources makes layouts inflated afterwards use the new
		// locale's strings.
		mInstance.getBaseContext().getResources().
			updateConfiguration(config, mInstance.getBaseContext().getResources().getDisplayMetrics());
		
		// The cached menus are re-inflated only when the language actually changed and they were
		// already built.
		if (mInstance.mLanguageID != language) 
		{
			if (SplashView.mainMenu != null) 
			{
				SplashView.helpMenu = null;
				SplashView.mainMenu = null;
				
				SplashView.mainMenu = mInstance.getLayoutInflater().inflate(R.layout.menu_main, null);
				SplashView.helpMenu = mInstance.getLayoutInflater().inflate(R.layout.menu_help, null);
			}
		}
		mInstance.mLanguageID = language;
		mInstance.saveOptions();
	}
	
	public void saveOptions() 
	{
		SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("language", mLanguageID);
		// commit writes synchronously before returning.
		ed.commit();
	}
	
	public void loadOptions() 
	{
		// The saved language is restored only when the resource flag enables language selection.
		if (mInstance.getResources().getInteger(R.integer.USE_LANGUAGE_SELECTION) == 1)
		{
			SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
			// -1 is the default, meaning nothing was saved yet.
			mLanguageID = mPrefs.getInt("language", -1);
			if (mLanguageID != -1) 
			{
				setLanguage(mLanguageID);
			}
		}
		
		// Sound starts disabled on every launch.
		Sound.getSound().soundEnabled = false;
	}

	/**
	 * Shows the ad banner when an ad arrives and hides it when none comes.
	 */
	class AdListener implements AdView.AdListener
	{
		public void onReceiveAd(AdView adView)
		{
			adView.setVisibility(View.VISIBLE);
		}

		public void onFailedToReceiveAd(AdView adView)
		{
			// GONE also removes the banner's space from the layout.
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * OpenGL surface the game is rendered on, null until the game is started
	 */
	public GLSurface mGLSurfaceView;
}
