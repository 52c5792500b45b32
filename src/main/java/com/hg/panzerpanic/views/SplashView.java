package com.hg.panzerpanic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanicfree.R;

/**
 * View für den Ladebildschirm der App.
 * Hier werden die Menü-Views und -Sounds geladen.
 */
public class SplashView extends RelativeLayout {
	
	/** Views die Instanziert werden müssen, s.u. */
	public static volatile View mainMenu = null;
	public static volatile View helpMenu = null;
	
	/**
	 * Milliseconds each splash image stays on screen. The first wait is shortened by however long
	 * loading took.
	 */
	private static final int SPLASH_TIMEOUT = 3000;
	private Context mContext;
	private long mCreationTime;
	
	
	public SplashView(Context context) {
		super(context);
		this.onCreate(context);
	}
	
	
	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.onCreate(context);
	}
	
	
	private void onCreate(Context context) {
		mContext = context;
		mCreationTime = System.currentTimeMillis();
		// Inflating and loading sounds runs on a separate thread so the splash can draw; the UI
		// changes are posted back.
		new Loader(this).start();
	}
	
	
	/**
	 * Hilfsthread, welcher den Splash Screen austauscht,
	 * Views-Instanzen erzeugt und das eigentliche Main Menu
	 * startet.
	 */
	class Loader extends Thread {
		private View mParent;
		private int splashID = 1;
		
		
		public Loader(View parent) {
			mParent = parent;
		}
		
		
		@Override
		public void run() {
			// load and buffer menu views
			if (mainMenu == null) {
				GameThread.loadHighscore(mContext);
				mainMenu = Main.mInstance.getLayoutInflater().inflate(R.layout.menu_main, null);
				helpMenu = Main.mInstance.getLayoutInflater().inflate(R.layout.menu_help, null);
				
				// load menu sounds here
				Sound.loadMenuSounds(mParent.getContext());
			}	
			
			// calculate max timeout
			long mainDelay = SPLASH_TIMEOUT - (System.currentTimeMillis() - mCreationTime);
			while (true) {			
				try {
					synchronized (this) {
						// A negative value, after loading that took longer than the timeout, goes
						// into wait; only the Exception catch below stands between that and an
						// early end.
						wait(mainDelay);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// swap images for next loading screen
				try {
					// get next splash resource id
					final int resID = R.drawable.class.getField("splash"+(++splashID)).getInt(null);
					final ImageView v = (ImageView) mParent.findViewById(R.id.hg_splash);
					if (v != null) {
						Main.mInstance.runOnUiThread(new Runnable() {
							public void run() {
								v.setImageResource(resID);
						}});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// when all splash images swapped, enter main menu
					Main.mInstance.runOnUiThread(new Runnable() {
						public void run() {
							/* start with sound ask */
							if (Main.mInstance.mLanguageID == -1 && 
									Main.mInstance.getResources().getInteger(R.integer.USE_LANGUAGE_SELECTION) == 1) {
								Main.mInstance.viewID = R.layout.menu_language_selection;
								Main.mInstance.setContentView(R.layout.menu_language_selection);
							} else {
								Main.mInstance.viewID = R.layout.menu_ask_sound;
								Main.mInstance.setContentView(R.layout.menu_ask_sound);
							}
						}
					});
					return;
				}
				
				mainDelay = SPLASH_TIMEOUT;
			}
		}
	}
}
