/*
 * Runs a single-player mode in which the blue army survives waves of red tanks while a stage
 * counter rises. A state machine drives play. enterState calls leaveState on the old state, stores
 * the new one and runs its entry work. update advances the battlefield and the current state's
 * timers or fades each tick, draw renders the field, HUD and per-state overlays, and the touch
 * handlers route input by state. Tank callbacks from the battlefield decide when a stage ends or
 * the game ends, and stageTable sets how strong red tanks are as mStage rises.
 */
package com.hg.panzerpanic.game.gamemodes;

import com.admob.android.ads.AdView;
import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.PowerupBox;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.game.powerups.Powerup;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.CGSize;
import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.common.Vec2;

public class GamemodeArcade
extends Gamemode
{
	/**
	 * Columns, as read by onInitRound and onTankSpawned: first stage the row applies from, red
	 * hitpoints, red engine level, red gun level. Rows must rise in column 0 because the index
	 * moves at most one row per stage. Example: stage 2 selects row 1, stage 5 row 2, and stage 8
	 * row 3, which gives red tanks 1 hitpoint, engine 400 and gun 45.
	 */
	private static final int[][] stageTable = {
		{ 0, 0,  250, 30 },
		{ 2, 0,  300, 35 },
		{ 5, 0,  350, 40 },
		{ 8, 1,  400, 45 },
		{ 12, 1, 500, 50 },
		{ 15, 1, 600, 60 }
	};
	/**
	 * Powerup interval in seconds: nextInt(60 - 30) + 30 yields 30 to 59.
	 */
	private static final int POWERUP_MIN_TIME = 30;
	private static final int POWERUP_MAX_TIME = 60;
	
	/**
	 * Current row of stageTable; it only grows during a game and is reset to 0 in onInitGamemode.
	 */
	private int stageTableIndex = 0;
	
	// texture variables
	private Texture2D[] mPlayerText;
	private Texture2D[] mRoundText;
	private Texture2D[] mTankIcon;
	private Texture2D[] mNumbers;
	/**
	 * Digit textures indexed by value; drawScoreDisplay indexes this pair by the current army's
	 * tank count, which must stay within 0 to 9.
	 */
	private Texture2D[] mScoreNumbers_p;
	private Texture2D[] mScoreNumbers_l;
	private Texture2D[] mScoreBackground;
	private Texture2D[] mResultText;
	private Texture2D[] mEndText;
	
	/**
	 * Static full-screen quad shared by every instance, used for the dimmed result and pause
	 * overlays. It is built only while null, so it keeps the screen size from its first build.
	 */
	private static FloatBuffer mEndTextRect;
	
	// gamemode specific states
	private static final int GAMESTATE_NEW_GAME   = 1;
	private static final int GAMESTATE_NEW_STAGE  = 2;
	private static final int GAMESTATE_COUNTDOWN  = 3;
	private static final int GAMESTATE_INGAME     = 4;
	private static final int GAMESTATE_RESULT_GAME  = 5;
	
	/**
	 * Zero after a reset and incremented on entering each stage, so during play it is the current
	 * wave; results report mStage - 1 as waves survived.
	 */
	private int mStage;
	/**
	 * Panel anchor: x is the panel's horizontal centre and y its top edge (see drawScoreDisplay).
	 * It eases toward the target each tick, and (0,0) is read by centerScoreDisplay as never
	 * placed.
	 */
	private CGPoint mScorePosition = new CGPoint(0, 0);
	private CGPoint mScoreTargetPosition = new CGPoint(0, 0);
	private float mScoreAlphaValue = 0;
	
	private float mPowerupTimer;

	/**
	 * Touches in the result screen only count once mFlagTouchActive is set after the play-again
	 * animation; mFlagTouchStarted then lets touchesEnded test the buttons.
	 */
	private boolean mFlagTouchStarted = false;
	private boolean mFlagTouchActive = false;
	
	// Winner display
	private int mFlagWinnerDisplayState = 0;
	
	private static final int GAMEMODE_ARCADE_PLAY_AGAIN_DELAY = 5;
	
	public static AdView admobRef;
	
	/**
	 * Set by onCloseGame; it stops both update and draw until onInitGamemode clears it.
	 */
	private boolean mFlagGameClosed = false;
	
	/**
	 * Both alphas change by 0.01 per tick, not per second, so the dimming to 0.8 takes about 80
	 * ticks and each text fade takes 100.
	 */
	private float mGameResultAlpha = 0;
	private float mEndTextAlpha = 0;
	
	private float mPlayAgainTimer = 0;
	
	/*
	 *  Constructor to setup gamemode. 
	 */
	public GamemodeArcade(GL10 gl) {
		
		boolean gritty = false;
		
		// Rebind all textures
		TextureManager.rebindTextures(gl);
		Army.initTextures(gl);
		
		// Initialize teams
		if (neutral == null) {
			// The armies are created only when null, so later constructions reuse the existing
			// objects and colours; neutral supplies the base tint blended in drawScoreDisplay.
			neutral = Army.initWithInkAndAmmoAndBoom(0x101010, 0x000000, 0x202020);
		}
		if (red == null) {
			if (gritty)
				red = Army.initWithInkAndAmmoAndBoom(0x600000, 0x500000, 0x802020);
			else
				red = Army.initWithInkAndAmmoAndBoom(0x880000, 0x780000, 0xA82020);
		}
		if (blue == null) {
			if (gritty)
				blue = Army.initWithInkAndAmmoAndBoom(0x000040, 0x000050, 0x203070);
			else
				blue = Army.initWithInkAndAmmoAndBoom(0x000068, 0x000078, 0x203090);
		}
		
		// Load all needed textures
		loadTextures(gl);

		// Load all needed sounds
		Sound.loadSounds();

		// Init & Clean Up
		mBattleField = new Battlefield(gl, this, new CGSize(1024, 1024));

		// Stops the menu music before play starts.
		Sound.stopSound(Sound.mMainTheme);
		
		// Entering NEW_GAME runs onInitGamemode, which itself enters NEW_STAGE, so construction
		// ends in stage 1 with its popup showing.
		enterState(GAMESTATE_NEW_GAME);
	}
	
	/**
	 * Fetches every texture the mode draws, including inherited fields such as the pause button,
	 * play-again prompt, OK/cancel buttons, enemy arrows and pause text.
	 */
	@Override
	public void loadTextures(GL10 gl) {
		// Load player textures
		mPlayerText = new Texture2D[4];
		mPlayerText[0] = TextureManager.getTexture("blau_p.pvr", true);
		mPlayerText[1] = TextureManager.getTexture("blau_l.pvr", true);
		mPlayerText[2] = TextureManager.getTexture("rot_p.pvr", true);
		mPlayerText[3] = TextureManager.getTexture("rot_l.pvr", true);
		
		mRoundText = new Texture2D[2];
		mRoundText[0] = TextureManager.getTexture("stage.pvr", true);
		mRoundText[1] = TextureManager.getTexture("start.pvr", true);
		
		// Loads ten digit textures from index 0 to 9, so mNumbers[d] is the image for digit d.
		mNumbers = TextureManager.getTextures("zahlen_gross_%d.pvr", 0, 9);
		
		mScoreNumbers_p = TextureManager.getTextures("hs_zahlen_v2_%d_p.pvr", 0, 9);
		mScoreNumbers_l = TextureManager.getTextures("hs_zahlen_v2_%d_l.pvr", 0, 9);
		
		mScoreBackground = new Texture2D[2];
		mScoreBackground[0] = TextureManager.getTexture("punktestand3_p.pvr");
		mScoreBackground[1] = TextureManager.getTexture("punktestand3_l.pvr");
		
		mButtonPause = new Texture2D[2];
		mButtonPause[0] = TextureManager.getTexture("pause_v2_p.pvr");
		mButtonPause[1] = TextureManager.getTexture("pause_v2_l.pvr");
		
		mResultText = new Texture2D[2];
		mResultText[0] = TextureManager.getTexture("gewinnt_p.pvr", true);
		mResultText[1] = TextureManager.getTexture("gewinnt_l.pvr", true);
		
		// Slot 0 is shown in display states 0 and 1, and slot 1, with the wave count, in states 2
		// and 3.
		mEndText = new Texture2D[3];
		mEndText[0] = TextureManager.getTexture("battle_is_over.pvr", true);
		mEndText[1] = TextureManager.getTexture("waves_survived.pvr", true);
		
		mPlayAgain = TextureManager.getTexture("nochmal.pvr", true);
		mButtons   = new Texture2D[2];
		mButtons[0] = TextureManager.getTexture("btn_ok.pvr");
		mButtons[1] = TextureManager.getTexture("btn_cancel.pvr");

		mTankIcon = new Texture2D[2];
		mTankIcon[0] = TextureManager.getTexture("icon_tank_p.pvr");
		mTankIcon[1] = TextureManager.getTexture("icon_tank_l.pvr");
		
		mEnemyIndicator = new Texture2D[2];
		mEnemyIndicator[0] = TextureManager.getTexture("pfeil_s.pvr");
		mEnemyIndicator[1] = TextureManager.getTexture("pfeil_l.pvr");
		
		mPauseText = TextureManager.getTexture("pause_text_display.pvr", true);
		
		if (mEndTextRect == null) {
			// Corners in triangle-strip order (w,0), (0,0), (w,h), (0,h), forming two triangles
			// that cover the whole screen.
			float diplacementIndices[] = {
					RenderThread.mSingleton.mWidth, 0,
					0,                              0,         
					RenderThread.mSingleton.mWidth, RenderThread.mSingleton.mHeight,
					0,                              RenderThread.mSingleton.mHeight 
			};
			// Four bytes per float, in a direct native-order buffer as GL vertex pointers require.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(
					diplacementIndices.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			mEndTextRect = byteBuffer.asFloatBuffer();
			
			mEndTextRect.put(diplacementIndices);
			// Rewinds so GL reads from the first vertex.
			mEndTextRect.position(0);
		}
	}
	
	/**
	 * Puts the target flush with the right edge, 10 pixels below the top. On first use the panel
	 * jumps there at full alpha instead of sliding in.
	 */
	private void centerScoreDisplay() {
		mScoreTargetPosition.x = RenderThread.mSingleton.mWidth - mScoreBackground[0].pixelsWide / 2;
		mScoreTargetPosition.y = RenderThread.mSingleton.mHeight - 10; 
		
		if (mScorePosition.x == 0 && mScorePosition.y == 0) {
			mScorePosition.x = mScoreTargetPosition.x;
			mScorePosition.y = mScoreTargetPosition.y;
			mScoreAlphaValue = 1.0f;
		}
	}
	
	/**
	 * Targets the left edge while red is current, otherwise the right edge. onInitRound sets
	 * currentArmy to blue before play, so entering INGAME from a new stage targets the right.
	 */
	private void moveScoreDisplay() {
		if (currentArmy == red) {
			mScoreTargetPosition.x = mScoreBackground[0].pixelsWide / 2.0f;
			mScoreTargetPosition.y = RenderThread.mSingleton.mHeight - 10; 
		} else {
			mScoreTargetPosition.x = RenderThread.mSingleton.mWidth - mScoreBackground[0].pixelsWide / 2;
			mScoreTargetPosition.y = RenderThread.mSingleton.mHeight - 10; 
		}
	}
	
	/**
	 * @return true if target reached
	 */
	private boolean updateScoreDisplay() {
		// Alpha rises by 10% of its remaining gap and snaps to 1 once that step would be 0.05 or
		// less, that is at alpha 0.5 or more. From 0 it goes 0.1, 0.19, 0.271, … 0.522 and then 1.
		if (mScoreAlphaValue < 1) {
			float step = 0.1f * (1 - mScoreAlphaValue);
			if (step <= 0.05f) {
				mScoreAlphaValue = 1.0f;
			} else {
				mScoreAlphaValue += step;
			}
		}
		
		// Moves 10% of the remaining distance per tick. A 100-pixel gap takes 44 ticks to close
		// within 1 pixel, and true is returned only once both axes are that close and alpha is 1.
		float xDiff = mScoreTargetPosition.x - mScorePosition.x;
		float yDiff = mScoreTargetPosition.y - mScorePosition.y;
		if (xDiff <= 1 && xDiff >= -1 && yDiff <= 1 && yDiff >= -1 && mScoreAlphaValue == 1.0f) {
			mScorePosition.x = mScoreTargetPosition.x;
			mScorePosition.y = mScoreTargetPosition.y;
			return true;
		} else {
			mScorePosition.x += 0.1f * xDiff;
			mScorePosition.y += 0.1f * yDiff;
			return false;
		}
	}
	
	/**
	 * A close request is handled first. While closed or paused, the tick does nothing but clear
	 * mFlagNextTank, so a next-tank request made then is dropped. The flag is also cleared at the
	 * end, so a request is honoured only in the INGAME tick where it is seen.
	 */
	@Override
	public void update(float seconds)
	{
		if (mFlagRequestCloseGame)
		{
			// close ends in onCloseGame setting mFlagGameClosed, so the check below returns at
			// once.
			close();
		}
		
		if (mFlagGameClosed || mFlagPaused) {
			mFlagNextTank = false;
			return;
		}

        // The battlefield updates in every state, so the world keeps moving behind popups and
        // results.
        mBattleField.update(seconds);
        updateScoreDisplay();
        updatePauseButton();
		
        switch(mGameState)
		{
		// Nothing to do: entering this state moves straight on to NEW_STAGE.
		case GAMESTATE_NEW_GAME:
			break;
			
		case GAMESTATE_NEW_STAGE:
			// When the inherited popup animation reports done, it is re-armed and the countdown
			// runs the same animation again before play begins.
			if (updatePopupPosition(seconds, false))
			{
				initPopupPosition(false);
				enterState(GAMESTATE_COUNTDOWN);
			}
			break;
		case GAMESTATE_COUNTDOWN:
			if (updatePopupPosition(seconds, false))
			{
				enterState(GAMESTATE_INGAME);
			}
			break;
		case GAMESTATE_INGAME:
			// Seconds count down; a new box is added only while fewer than five exist. The timer
			// is reset either way, so a full field waits another 30 to 59 seconds.
			mPowerupTimer -= seconds;
			if (mPowerupTimer <= 0)
			{
				Random r = GameThread.mRandom;
				if (mBattleField.boxes.size() < 5) {
					PowerupBox.init();
				}
				mPowerupTimer = r.nextInt(POWERUP_MAX_TIME - POWERUP_MIN_TIME) + POWERUP_MIN_TIME;
			}
			// Inherited request slot, consumed at most once per tick.
			if (requestPowerup != null) {
				Powerup.createPowerup(requestPowerup);
				requestPowerup = null;
			}
			if (mFlagNextTank) {
				selectNextTank();
			}
			break;
		case GAMESTATE_RESULT_GAME:
			// After dimming to 0.8, display states run in order. 0 fades the end text in, 1 out, 2
			// fades the wave count in, 3 holds it for the delay then fades it out, and 4 shows
			// play-again and enables touch once its animation reports done.
			if (mGameResultAlpha < 0.8f) {
				mGameResultAlpha += 0.01f;
			} else {
				switch (mFlagWinnerDisplayState) {
					case 0:
						mEndTextAlpha += 0.01f;
						if (mEndTextAlpha >= 1.0f) {
							mEndTextAlpha = 1.0f;
							mFlagWinnerDisplayState++;
						}
						break;
					case 1:
						mEndTextAlpha -= 0.01f;
						if (mEndTextAlpha <= 0.0f) {
							mEndTextAlpha = 0.0f;
							mFlagWinnerDisplayState++;
						}
						break;
					case 2:
						mEndTextAlpha += 0.01f;
						if (mEndTextAlpha >= 1.0f) {
							mEndTextAlpha = 1.0f;
							mFlagWinnerDisplayState++;
							// The text is held for the replay delay, counted down in stage 3.
							mPlayAgainTimer = GAMEMODE_ARCADE_PLAY_AGAIN_DELAY;
						}
						break;
					case 3:
						mPlayAgainTimer -= seconds;
						if (mPlayAgainTimer <= 0) {
							mEndTextAlpha -= 0.01f;
							if (mEndTextAlpha <= 0.0f) {
								mEndTextAlpha = 0.0f;
								mFlagWinnerDisplayState++;
							}
						}
						break;
					case 4:
						if (updatePlayAgainDisplay(seconds)) {
							mFlagTouchActive = true;
						}
						break;
				}
			}
			break;
		}
		mFlagNextTank = false;
	}
	
	/**
	 * leaveState sees the old state before mGameState changes. Entering NEW_GAME re-enters
	 * enterState from onInitGamemode, so the game state is NEW_STAGE when the outer call returns.
	 */
	@Override
	public void enterState(int newState) {
		leaveState(mGameState);
		mGameState = newState;
		switch (mGameState) {
			case GAMESTATE_NEW_GAME:
				onInitGamemode();
				break;
			case GAMESTATE_NEW_STAGE:
				onInitRound();
				break;
			case GAMESTATE_RESULT_GAME:
				Sound.playSound(Sound.mJingle6);
				mGameResultAlpha = 0;
				mEndTextAlpha = 0;
				mPlayAgainTimer = 0;
				mFlagWinnerDisplayState = 0;
				mFlagTouchActive = false;
				mFlagTouchStarted = false;
				// The stage in which blue was wiped out is not counted, so losing in stage 1 saves
				// 0.
				GameThread.saveHighscore(mStage-1);
				
				movePlayAgainDisplay();
				centerScoreDisplay();
				movePauseButton(true);
				
				blue.moveHUDPosition(true);
				break;
			case GAMESTATE_INGAME:
				blue.moveHUDPosition(false);
				movePauseButton(false);
				moveScoreDisplay();
				
				// Cleared again by onInitRound, so it is true only from the start of play until
				// the next stage.
				GameThread.mSingleton.startArcade = true;
				break;
		}
	}
	
	/**
	 * Clears the request and marks the mode closed before dropping textures, so later ticks and
	 * frames skip all work. The view switch is posted to the UI thread because Android views may
	 * only be changed there.
	 */
	public void close() {
		mFlagRequestCloseGame = false;
		onCloseGame();
		TextureManager.removeAllTextures(RenderThread.getGL());
		Main.mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Main.mInstance.viewID = R.layout.menu_main;
				Main.mInstance.setContentView(SplashView.mainMenu);
			}
		});
	}
	
	/**
	 * Layers in order: battlefield, score panel (hidden in results), pause button, indicators for
	 * both armies and boxes, blue HUD, state overlays, then the pause overlay last so it covers
	 * everything. While paused the button is drawn again after the overlay.
	 */
	@Override
	public void draw(GL10 gl)
	{
		if (mFlagGameClosed)
			return;
		
		mBattleField.draw(gl);
		
		if (mGameState != GAMESTATE_RESULT_GAME) {
			drawScoreDisplay(gl);
		}
		if (!mFlagPaused) {
			drawPauseButton(gl);
		}

		
		drawIndicator(gl, blue.tanks, blue.boomRed, blue.boomGreen, blue.boomBlue);
		drawIndicator(gl, red.tanks, red.boomRed, red.boomGreen, red.boomBlue);
		// Powerup boxes get indicators tinted 0,0,0.
		drawIndicator(gl, Battlefield.getBattlefield().boxes, 0, 0, 0);
		
		
		
		// Draw tank select overlay
		blue.drawHud(gl);
		
		switch(mGameState)
		{
		case GAMESTATE_NEW_GAME:
			break;
		case GAMESTATE_NEW_STAGE:
		case GAMESTATE_COUNTDOWN:
			
			drawPopupBackground(gl);
			
			gl.glPushMatrix();
			
			gl.glLoadIdentity();
			
			gl.glTranslatef(
					(RenderThread.mSingleton.mWidth - mRoundText[0].pixelsWide) / 2.0f,
					mPopupPosition.y - mRoundText[0].pixelsHigh / 2.0f, 0);
			
			mRoundText[0].draw(gl);
			
			// Draw the stage number
			int num1 = mStage % 10;
			int num2 = (mStage % 100 - num1) / 10;
			int num3 = (mStage - (num2 * 10) - num1) / 100;
			
			// Centres the number under the text midpoint. One digit shifts left half a width, two
			// digits straddle it, and three shift right half a width so that ones, tens and
			// hundreds, drawn leftward, span -1.5 to +1.5 widths.
			if (mStage < 10) {
				gl.glTranslatef(-mNumbers[0].pixelsWide/2.0f, 0, 0);
			} else if (mStage >= 100) {
				gl.glTranslatef(mNumbers[0].pixelsWide/2.0f, 0, 0);
			}
			gl.glTranslatef(mRoundText[0].pixelsWide/2.0f, -mNumbers[0].pixelsHigh, 0);
			mNumbers[num1].draw(gl);
			if (mStage >= 10) {
				gl.glPushMatrix();
				gl.glTranslatef(-mNumbers[0].pixelsWide, 0, 0);
				mNumbers[num2].draw(gl);
				gl.glPopMatrix();
			}
			if (mStage >= 100) {
				gl.glPushMatrix();
				gl.glTranslatef(mNumbers[0].pixelsWide*-2, 0, 0);
				mNumbers[num3].draw(gl);
				gl.glPopMatrix();
			}
			
			gl.glPopMatrix();
			
			break;
		case GAMESTATE_RESULT_GAME:
			{
				gl.glPushMatrix();
				
				gl.glLoadIdentity();
				gl.glDisable(GL10.GL_TEXTURE_2D);
				// The quad has no texture coordinates, so texturing is off while the grey dimming
				// layer is drawn.
				gl.glColor4f(0.2f, 0.2f, 0.2f, mGameResultAlpha);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mEndTextRect);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				
				gl.glPopMatrix();
				
				switch (mFlagWinnerDisplayState) {
					case 0:
					case 1:
						gl.glPushMatrix();
						
						gl.glColor4f(1,1,1,mEndTextAlpha);
						
						gl.glTranslatef(
								(RenderThread.mSingleton.mWidth - mEndText[0].pixelsWide) / 2.0f,
								(RenderThread.mSingleton.mHeight - mEndText[0].pixelsHigh) / 2.0f, 0);
						
						mEndText[0].draw(gl);
						
						gl.glPopMatrix();
						break;
					case 2:
					case 3:
						gl.glPushMatrix();
						
						gl.glColor4f(1,1,1,mEndTextAlpha);
						
						// Half a digit's height is added so the text and the digits below it are
						// centred as one block.
						gl.glTranslatef(
								(RenderThread.mSingleton.mWidth - mEndText[1].pixelsWide) / 2.0f,
								(RenderThread.mSingleton.mHeight - mEndText[1].pixelsHigh + mNumbers[0].pixelsHigh) / 2.0f, 0);
						
						mEndText[1].draw(gl);
						
						// Same digit split as the stage popup, applied to the waves survived,
						// mStage - 1.
						int one = (mStage-1) % 10;
						int ten = ((mStage-1) % 100 - one) / 10;
						int hundred = ((mStage-1) - (ten * 10) - one) / 100;
						
						if (mStage - 1 < 10) {
							gl.glTranslatef(-mNumbers[0].pixelsWide/2.0f, 0, 0);
						} else if (mStage - 1 >= 100) {
							gl.glTranslatef(mNumbers[0].pixelsWide/2.0f, 0, 0);
						}
						gl.glTranslatef(mEndText[1].pixelsWide/2.0f, -mNumbers[0].pixelsHigh, 0);
						mNumbers[one].draw(gl);
						if (mStage - 1 >= 10) {
							gl.glPushMatrix();
							gl.glTranslatef(-mNumbers[0].pixelsWide, 0, 0);
							mNumbers[ten].draw(gl);
							gl.glPopMatrix();
						}
						if (mStage - 1 >= 100) {
							gl.glPushMatrix();
							gl.glTranslatef(mNumbers[0].pixelsWide*-2, 0, 0);
							mNumbers[hundred].draw(gl);
							gl.glPopMatrix();
						}
						
						gl.glPopMatrix();
						break;
					case 4:
						// Resets to opaque so the last fade alpha does not carry into the
						// play-again prompt.
						gl.glColor4f(1,1,1,1);
						drawPlayAgainDisplay(gl);
						break;
				}
				
			}
		}
		
		if (mFlagPaused) {
			gl.glPushMatrix();
			
			gl.glLoadIdentity();
			gl.glDisable(GL10.GL_TEXTURE_2D);
			// Darker than the result dimming, and at a fixed alpha.
			gl.glColor4f(0.2f, 0.2f, 0.2f, 0.85f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mEndTextRect);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			
			gl.glColor4f(1,1,1,1);
			
			gl.glTranslatef(
					RenderThread.mSingleton.mWidth / 2 - mPauseText.pixelsWide / 2, 
					(RenderThread.mSingleton.mHeight >> 1) - mPauseText.pixelsHigh / 2, 
					0);
			mPauseText.draw(gl);
			
			gl.glPopMatrix();
			
			drawPauseButton(gl);
		}
	}
	
	/**
	 * Draws the panel in passes. Normal passes use modulate with alpha blending. Tint passes use
	 * GL_ADD with DST_COLOR/ZERO blending, which multiplies the framebuffer by the texture plus
	 * the tint colour, so the layers below are coloured by team.
	 */
	private void drawScoreDisplay(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(
				mScorePosition.x - mScoreBackground[0].pixelsWide / 2.0f, 
				mScorePosition.y - mScoreBackground[0].pixelsHigh, 
				0);
		gl.glColor4f(1, 1, 1, mScoreAlphaValue);
		
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mScoreBackground[0].draw(gl);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		
		float curRed;
		float curGreen;
		float curBlue;
		// Tint moves from neutral at screen centre toward red at the left edge and toward blue at
		// the right. With width 800 and x = 600, i = (600 - 400) / 400 = 0.5, halfway from neutral
		// to blue.
		if (mScorePosition.x < RenderThread.mSingleton.mWidth >> 1) {
			float i = 1.0f - mScorePosition.x/((float)(RenderThread.mSingleton.mWidth >> 1));
			curRed    = neutral.boomRed   + (red.boomRed   - neutral.boomRed)  *i;
			curGreen  = neutral.boomGreen + (red.boomGreen - neutral.boomGreen)*i;
			curBlue   = neutral.boomBlue  + (red.boomBlue  - neutral.boomBlue) *i;
		} else if (mScorePosition.x > RenderThread.mSingleton.mWidth >> 1) {
			float i = (mScorePosition.x-(RenderThread.mSingleton.mWidth >> 1))/((float)(RenderThread.mSingleton.mWidth >> 1));
			curRed    = neutral.boomRed   + (blue.boomRed   - neutral.boomRed  )*i;
			curGreen  = neutral.boomGreen + (blue.boomGreen - neutral.boomGreen)*i;
			curBlue   = neutral.boomBlue  + (blue.boomBlue  - neutral.boomBlue )*i;
		} else {
			curRed    = neutral.boomRed;
			curGreen  = neutral.boomRed;
			curBlue   = neutral.boomRed;
		}
		
		gl.glColor4f(curRed, curGreen, curBlue, 0);
		mScoreBackground[1].draw(gl);
		
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// Offsets are scaled by screen density so the digit and tank icon sit in the same place on
		// the panel at any resolution. The second translate undoes the icon offset before the
		// tinted layer.
		int noTanks = currentArmy.tanks.size();
		gl.glTranslatef(74* Main.mInstance.densityScaleValue, 20*Main.mInstance.densityScaleValue, 0);
		gl.glColor4f(1, 1, 1, mScoreAlphaValue);
		mScoreNumbers_p[noTanks].draw(gl);
		gl.glTranslatef(-48*Main.mInstance.densityScaleValue, 6*Main.mInstance.densityScaleValue, 0);
		mTankIcon[0].draw(gl);
		gl.glTranslatef(48*Main.mInstance.densityScaleValue, -6*Main.mInstance.densityScaleValue, 0);
		
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		
		// The second tint is fully blue at or right of centre, and rises from neutral at x = 0 to
		// blue at centre.
		if (mScorePosition.x >= RenderThread.mSingleton.mWidth >> 1) {
			curRed    = blue.boomRed;
			curGreen  = blue.boomGreen;
			curBlue   = blue.boomBlue;
		} else {
			float i = mScorePosition.x/((float)(RenderThread.mSingleton.mWidth >> 1));
			curRed    = neutral.boomRed   + (blue.boomRed   - neutral.boomRed )*i;
			curGreen  = neutral.boomGreen + (blue.boomGreen - neutral.boomGreen)*i;
			curBlue   = neutral.boomBlue  + (blue.boomBlue  - neutral.boomBlue )*i;
		}
		
		gl.glColor4f(curRed, curGreen, curBlue, 0);
		mScoreNumbers_l[noTanks].draw(gl);
		gl.glTranslatef(-48*Main.mInstance.densityScaleValue, 6*Main.mInstance.densityScaleValue, 0);
		mTankIcon[1].draw(gl);
		
		// Restores modulate and standard alpha blending so later draws are unaffected.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		gl.glPopMatrix();
	}
	
	/**
	 * The prompt is centred. OK sits 10 pixels from the left edge and cancel 10 from the right,
	 * both at the inherited mPlayAgainPosition height.
	 */
	public void drawPlayAgainDisplay(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();  
		
		{
			gl.glTranslatef(
					(RenderThread.mSingleton.mWidth - mPlayAgain.pixelsWide) / 2.0f, 
					(RenderThread.mSingleton.mHeight - mPlayAgain.pixelsHigh) / 2.0f, 
					0);
			
			mPlayAgain.draw(gl);
		}
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		gl.glLoadIdentity();
		{
			// draw ok and cancel buttons
			gl.glTranslatef(10, mPlayAgainPosition.y, 0);
			mButtons[0].draw(gl);
			gl.glTranslatef(RenderThread.mSingleton.mWidth - 20 - mButtons[1].pixelsWide, 0, 0);
			mButtons[1].draw(gl);
		}
		gl.glPopMatrix();
	}
	
	/**
	 * Set when a touch starts on the score panel during play; the tank switches only if the same
	 * touch also ends on the panel.
	 */
	private boolean selClicked = false;
	
	@Override
	public void touchesBegan(float x, float y)
	{
		switch(mGameState)
		{
		case GAMESTATE_INGAME:
			// The hit box spans the button width to the left of mPausePosition.x, for y up to
			// mPausePosition.y plus its height. The toggle also works while paused, so the same
			// button resumes.
			if (x >= mPausePosition.x - mButtonPause[0].pixelsWide && x <= mPausePosition.x && y <= mPausePosition.y + mButtonPause[0].pixelsHigh) {
				Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
				mFlagPaused = !mFlagPaused;
			} else if (x >= mScorePosition.x - mScoreBackground[0].pixelsWide / 2.0f &&
						y >= mScorePosition.y - mScoreBackground[0].pixelsHigh) 
			{
				if (!mFlagPaused) {
					selClicked = true;
				}
			} else {
				if (!mFlagPaused)
					mBattleField.touchesBegan(x, y);
			}
			break;
		case GAMESTATE_NEW_STAGE:
		case GAMESTATE_NEW_GAME:
		case GAMESTATE_COUNTDOWN:
			break;
			
		case GAMESTATE_RESULT_GAME:
			// Touches during the result fades are ignored until play-again has settled.
			if (mFlagTouchActive)
				mFlagTouchStarted = true;
			break;
		}
	}
	
	@Override
	public void touchesMoved(float diffX, float diffY, float x, float y)
	{
		switch(mGameState)
		{
            case GAMESTATE_INGAME: 
                mBattleField.touchesMoved(diffX, diffY, x, y);
                break;
            default:
                break;
		}
	}

	@Override
	public void touchesEnded(float x, float y)
	{
		switch(mGameState)
		{
		case GAMESTATE_INGAME:
			if (!mFlagPaused) {
				if (selClicked &&
						x >= mScorePosition.x - mScoreBackground[0].pixelsWide / 2.0f &&
						y >= mScorePosition.y - mScoreBackground[0].pixelsHigh) 
				{
					Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
					selectNextTank();
				} else {
					mBattleField.touchesEnded(x, y);
				}
				selClicked = false;
			}
			break;
		case GAMESTATE_RESULT_GAME:
			if (mFlagTouchStarted) {
				// The two button regions are tested independently. OK restarts through NEW_GAME,
				// which resets the field and starts stage 1 at once.
				if (x <= mButtons[0].pixelsWide + 10 && y <= mButtons[0].pixelsHigh + 10) {
					Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
					enterState(GAMESTATE_NEW_GAME);
				}
				if (x >= (RenderThread.mSingleton.mWidth - 10 - mButtons[1].pixelsWide) && y <= mButtons[0].pixelsHigh + 10) {
					Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
					close();
				}
			}
			break;
		}
	}
	
	@Override
	protected void onInitGamemode()
	{
		// Looks up the ad view and sets its keywords each time a game starts.
		admobRef = (AdView) Main.mInstance.findViewById(R.id.ad);
		admobRef.setKeywords(Main.mInstance.getResources().getString(R.string.T_KEYWORDS_ADMOB));
		
		mBattleField.reset();
		// Zero here, so the first onInitRound makes it 1.
		mStage = 0;
		stageTableIndex = 0;
		mFlagGameClosed = false;
		mFlagPaused = false;
		mPowerupTimer = GameThread.mRandom.nextInt(POWERUP_MAX_TIME - POWERUP_MIN_TIME) + POWERUP_MIN_TIME;
		
		// Registers this instance as the game thread's active mode.
		GameThread.mGamemode = this;
		
		// Three blue tanks are placed in a triangle around the origin, with offsets scaled by
		// screen density.
		Battlefield.spawnTank(
				new CGPoint(Main.mInstance.densityScaleValue * 0.0f, -40.0f * Main.mInstance.densityScaleValue),
				0, blue, mStage
				);
		Battlefield.spawnTank(
				new CGPoint(Main.mInstance.densityScaleValue * 50.0f, 50.0f * Main.mInstance.densityScaleValue),
				120, blue, mStage
				);
		Battlefield.spawnTank(
				new CGPoint(-50.0f * Main.mInstance.densityScaleValue, 50.0f * Main.mInstance.densityScaleValue),
				240, blue, mStage
				);
		enterState(GAMESTATE_NEW_STAGE);
	}
	
	private void onInitRound()
	{
		Sound.playSound(Sound.mJingle5);
		
		GameThread.mSingleton.startArcade = false;
		mStage++;
		// Looks only at the next row's threshold, so the index advances at most one row per stage.
		if (stageTableIndex + 1 < stageTable.length && stageTable[stageTableIndex + 1][0] <= mStage) {
			stageTableIndex++;
		}
		mFlagNextTank = false;
		mFlagTouchActive = false;
		mTankSelected = 0;
		currentArmy = blue;
		currentArmy.fuel = 1.0f;
		currentArmy.fuelGoal = 1.0f;
		mBattleField.movee = null;
		mBattleField.shootee = null;
		// cancel a pending move or shoot touch
		if (mBattleField.touchState == Battlefield.TOUCH_STATE_MOVER || mBattleField.touchState == Battlefield.TOUCH_STATE_SHOOTER)
		{
			mBattleField.touchState = Battlefield.TOUCH_STATE_IDLE;
		}
		
		for (Tank t: mBattleField.tanks) {
			t.selected = false;
		}
		blue.mPlayer = Army.sOne;
		red.mPlayer = Army.sTwo;
		
		// stageTableIndex is updated above first, so any onTankSpawned call made while this wave
		// spawns reads the new row.
		Battlefield.spawnWave(mStage, red);
		
		initPopupPosition(true);
		centerScoreDisplay();
		movePauseButton(true);
		red.dontShowHUDPosition();
		blue.dontShowHUDPosition();
	}
	
	@Override
	public void onCloseGame()
	{
		mFlagGameClosed = true;
	}
	
	@Override
	public void onTankDestroyed(Tank t)
	{
		// If blue has no tanks left, the game ends; else if red has none, the next stage starts.
		// Blue is checked first, so if both sides are wiped out in the same event, the game ends.
		if (blue.tanks.size() == 0)
		{
			enterState(GAMESTATE_RESULT_GAME);
		} else if (red.tanks.size() == 0) {
			enterState(GAMESTATE_NEW_STAGE);
		} else if (t.army == blue && t.isVisible(Battlefield.getBattlefield().camera)) {
			checkTankFocus(t);
		}
	}
	
	/**
	 * Red tanks take hitpoints, engine and gun from the current stageTable row; row 0 gives 0
	 * hitpoints, engine 250 and gun 30. Tanks of every other army get 5 hitpoints.
	 */
	@Override
	public void onTankSpawned(Tank t)
	{
		if (t.army == red) {
			t.aiGunLevel    = stageTable[stageTableIndex][3];
			t.aiEngineLevel = stageTable[stageTableIndex][2];
			t.hitpoints     = stageTable[stageTableIndex][1];
		} else {
			t.hitpoints = 5;
		}
	}
	
	/**
	 * Moves the camera goal to the tank furthest from the camera.
	 */
	public void selectTank()
	{
		// get furthest tank
		float maxLength = 0;
		// Stays -1 when the army is empty or every tank sits exactly at the camera point; the
		// camera goal is then left unchanged. The loop runs backward and needs a strictly greater
		// distance, so on a tie the higher index wins.
		int id = -1;
		for (int i = currentArmy.tanks.size(); --i >= 0;)
		{
			Vec2 dif = new Vec2(
					Math.abs(currentArmy.tanks.elementAt(i).position.x - Battlefield.getBattlefield().camera.x),
					Math.abs(currentArmy.tanks.elementAt(i).position.y - Battlefield.getBattlefield().camera.y)
					);
			float len = dif.length();
			if (len > maxLength)
			{
				maxLength = len;
				id = i;
			}
		}
		
		if (id >= 0)
		{
			// Offsets by half the screen to centre the tank, then clamps so the view stays within
			// a field spanning -size/2 to size/2, rounded to whole pixels. With a 1024-wide field
			// and an 800-wide screen, x is held between -512 and -288.
			Battlefield.getBattlefield().cameraGoal.x = currentArmy.tanks.elementAt(id).position.x - RenderThread.mSingleton.mWidth / 2.0f;
			Battlefield.getBattlefield().cameraGoal.y = currentArmy.tanks.elementAt(id).position.y - RenderThread.mSingleton.mHeight / 2.0f;
			
			Battlefield.getBattlefield().cameraGoal.x = (float)Math.round(Math.max(-Battlefield.getBattlefield().size.width / 2, Math.min(Battlefield.getBattlefield().cameraGoal.x, Battlefield.getBattlefield().size.width / 2 - RenderThread.mSingleton.mWidth)));
			Battlefield.getBattlefield().cameraGoal.y = (float)Math.round(Math.max(-Battlefield.getBattlefield().size.height / 2, Math.min(Battlefield.getBattlefield().cameraGoal.y, Battlefield.getBattlefield().size.height / 2 - RenderThread.mSingleton.mHeight)));
		}
	}
	
	@Override
	public boolean isIngame() {
		// True only during play, not during the stage popups or the results.
		return mGameState == GAMESTATE_INGAME;
	}
	
}
