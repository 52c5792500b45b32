/*
 * Runs a two-player versus match on one device as a state machine: enterState() performs the entry
 * actions of each state, update() advances the current state every frame, and draw() renders the
 * battlefield plus the popup for that state. The flow is NEW_GAME, then NEW_ROUND, then
 * DISPLAY_PLAYER waiting for a tap, then INGAME until the fuel runs out (back to DISPLAY_PLAYER
 * for the other army) or an army loses its last tank (RESULT). RESULT scores the round and leads
 * to a new round or, at the winning score, to RESULT_GAME. The touch handlers share
 * mFlagTouchActive and mFlagTouchStarted with update() to decide when a tap may move the popup on.
 */
package com.hg.panzerpanic.game.gamemodes;

import android.content.res.Resources;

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
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.common.Vec2;

/**
 * Player one is the blue army and player two the red army: blue winning a round raises
 * mScorePlayerOne, and player one's digit is tinted blue.
 */
public class GamemodeVersus extends Gamemode {

	// admob
	public static AdView admobRef;

	// game settings
	private static final int GAMEMODE_VERSUS_POWERUP_SPAWN = 3;
	/**
	 * Points that end the match. Each round gives exactly one point, so a match lasts at most five
	 * rounds (for example 2:2 and then 3:2).
	 */
	private static final int GAMEMODE_VERSUS_GAME_SCORE = 3;
	/**
	 * Seconds the winner text stays fully visible; mPlayAgainTimer counts it down by
	 * elapsedSeconds.
	 */
	private static final int GAMEMODE_VERSUS_PLAY_AGAIN_DELAY = 5;

	// gamestates
	private static final int GAMESTATE_NEW_GAME = 1;
	/**
	 * Values of mGameState; enterState() switches on them for entry actions and update(), draw()
	 * and the touch handlers switch on them for per-frame work.
	 */
	private static final int GAMESTATE_NEW_ROUND = 2;
	private static final int GAMESTATE_DISPLAY_PLAYER = 3;
	private static final int GAMESTATE_COUNTDOWN = 4;
	private static final int GAMESTATE_INGAME = 5;
	private static final int GAMESTATE_RESULT = 6;
	private static final int GAMESTATE_RESULT_GAME = 7;

	/**
	 * Full-screen quad, static and built only once from the renderer size, used both for dimming
	 * the result screen and for the pause overlay.
	 */
	private static FloatBuffer mEndTextRect;
	/**
	 * Set when a press begins while taps are accepted, so that a release only counts if its press
	 * also began in that phase.
	 */
	private boolean mFlagTouchStarted = false;
	/**
	 * True while the current popup accepts a tap; cleared whenever the popup starts moving away.
	 */
	private boolean mFlagTouchActive = false;
	/**
	 * -1 means no powerup cycle in this round yet; the first destroyed tank sets it to 0, then
	 * each DISPLAY_PLAYER entry adds one and a box spawns when it reaches 3.
	 */
	private int mPowerupTurns;

	/**
	 * Sub-step of RESULT_GAME from 0 to 4: end text in, end text out, winner text in, hold then
	 * out, play-again buttons.
	 */
	private int mFlagWinnerDisplayState = 0;

	/**
	 * Once set by onCloseGame, update() and draw() skip all work.
	 */
	private boolean mFlagGameClosed = false;

	// rounds and score
	private int mRound;
	/**
	 * Scores index the ten digit textures, so they must stay between 0 and 9; the winning score of
	 * 3 keeps them there.
	 */
	private int mScorePlayerOne;
	private int mScorePlayerTwo;

	// texture objects
	private Texture2D[] mScoreNumbers_p;
	/**
	 * Each score digit has two textures: the first is drawn normally and the second is used as a
	 * tint layer.
	 */
	private Texture2D[] mScoreNumbers_l;
	/**
	 * Index 0 is the score box itself and index 1 its tint layer.
	 */
	private Texture2D[] mScoreBackground;

	private Texture2D[] mResultText;
	private Texture2D[] mRoundText;
	/**
	 * Round numbers; index mRound - 1 is drawn, so rounds 1 to 5 have a texture.
	 */
	private Texture2D[] mNumbers;
	private Texture2D[] mPlayerText;

	private Texture2D mEndText;

	// display positions
	private CGPoint mScorePosition = new CGPoint(0, 0);
	/**
	 * Point that updateScoreDisplay eases mScorePosition toward; the x value also sets how the box
	 * and digits are tinted.
	 */
	private CGPoint mScoreTargetPosition = new CGPoint(0, 0);
	/**
	 * Fade-in value of the score box, raised by updateScoreDisplay up to 1.
	 */
	private float mScoreAlphaValue = 0.0f;
	/**
	 * Alpha of the dark full-screen quad in RESULT_GAME, raised to 0.80.
	 */
	private float mGameResultAlpha = 0.0f;
	private float mEndTextAlpha = 0.0f;

	private float mPlayAgainTimer = 0.0f;

	/**
	 * Runs once per match. The order matters: textures and armies must exist before the
	 * battlefield is built, and the battlefield must exist before enterState(GAMESTATE_NEW_GAME)
	 * resets it through onInitGamemode.
	 */
	public GamemodeVersus(GL10 gl) {
		super();
		// Picks which of the two colour sets the armies get; with false the second set in each
		// pair is used.
		boolean gritty = false;

		TextureManager.rebindTextures(gl);
		Army.initTextures(gl);

		// Armies are created only when still null, so later instances reuse the existing ones.
		if (neutral == null) {
			neutral = Army.initWithInkAndAmmoAndBoom(0x101010, 0, 0x202020);
		}
		if (red == null) {
			if (gritty) {
				red = Army.initWithInkAndAmmoAndBoom((0x600000), (0x500000), (0x802020));
			} else {
				red = Army.initWithInkAndAmmoAndBoom((0x880000), (0x780000), (0xa82020));
			}
		}
		if (blue == null) {
			if (gritty) {
				blue = Army.initWithInkAndAmmoAndBoom((0x000040), (0x000050), (0x203070));
			} else {
				blue = Army.initWithInkAndAmmoAndBoom((0x000068), (0x000078), (0x203090));
			}
		}

		loadTextures(gl);
		Sound.loadSounds();
		// The battlefield is 1024 by 1024 units; onPlayerVerified clamps the camera to these
		// bounds.
		mBattleField = new Battlefield(gl, this, new CGSize(1024, 1024));

		Sound.stopSound(Sound.mMainTheme);

		// Entering NEW_GAME calls onInitGamemode, which itself enters NEW_ROUND, so construction
		// ends in NEW_ROUND.
		enterState(GAMESTATE_NEW_GAME);
	}

	@Override
	public void loadTextures(GL10 gl) {
		// Pairs of base texture and tint layer: indices 0 and 1 are drawn for the blue army, 2 and
		// 3 for the red army; draw() always uses textureIndex + 1 as the tint layer.
		mPlayerText = new Texture2D[4];
		mPlayerText[0] = TextureManager.getTexture("blau_p.pvr", true);
		mPlayerText[1] = TextureManager.getTexture("blau_l.pvr", true);
		mPlayerText[2] = TextureManager.getTexture("rot_p.pvr", true);
		mPlayerText[3] = TextureManager.getTexture("rot_l.pvr", true);

		mRoundText = new Texture2D[2];
		mRoundText[0] = TextureManager.getTexture("runde.pvr", true);
		mRoundText[1] = TextureManager.getTexture("start.pvr", true);
		// Files numbered 1 to 5 give an array of five, indexed from 0.
		mNumbers = TextureManager.getTextures("zahlen_gross_%d.pvr", 1, 5);

		mScoreNumbers_p = TextureManager.getTextures("hs_zahlen_v2_%d_p.pvr", 0, 9);
		mScoreNumbers_l = TextureManager.getTextures("hs_zahlen_v2_%d_l.pvr", 0, 9);
		mScoreBackground = new Texture2D[2];
		mScoreBackground[0] = TextureManager.getTexture("punktestand_p.pvr");
		mScoreBackground[1] = TextureManager.getTexture("punktestand_l.pvr");

		mButtonPause = new Texture2D[2];
		mButtonPause[0] = TextureManager.getTexture("pause_v2_p.pvr");
		mButtonPause[1] = TextureManager.getTexture("pause_v2_l.pvr");

		mResultText = new Texture2D[2];
		mResultText[0] = TextureManager.getTexture("gewinnt_p.pvr", true);
		mResultText[1] = TextureManager.getTexture("gewinnt_l.pvr", true);

		mEndText = TextureManager.getTexture("battle_is_over.pvr", true);

		mPlayAgain = TextureManager.getTexture("nochmal.pvr", true);

		mButtons = new Texture2D[2];
		mButtons[0] = TextureManager.getTexture("btn_ok.pvr");
		mButtons[1] = TextureManager.getTexture("btn_cancel.pvr");

		mPauseText = TextureManager.getTexture("pause_text_display.pvr", true);

		mEnemyIndicator = new Texture2D[2];
		mEnemyIndicator[0] = TextureManager.getTexture("pfeil_s.pvr");
		mEnemyIndicator[1] = TextureManager.getTexture("pfeil_l.pvr");

		// Corners in the order (w,0), (0,0), (w,h), (0,h) form a two-triangle strip covering the
		// whole screen.
		if (mEndTextRect == null) {
			// desired draw area for texturequad
			float rectCoords[] = {
					RenderThread.mSingleton.mWidth, 0,
					0, 0,
					RenderThread.mSingleton.mWidth, RenderThread.mSingleton.mHeight,
					0, RenderThread.mSingleton.mHeight };

			// Four bytes per float; OpenGL needs a direct buffer in native byte order for
			// glVertexPointer.
			ByteBuffer buf = ByteBuffer.allocateDirect(rectCoords.length * 4);
			buf.order(ByteOrder.nativeOrder());
			FloatBuffer buffer = buf.asFloatBuffer();
			buffer.put(rectCoords);
			buffer.position(0);

			mEndTextRect = buffer;
		}
	}

	@Override
	public void update(float elapsedSeconds) {
		if (mFlagRequestCloseGame) {
			// close() marks the game closed, so the rest of this frame is skipped.
			close();
		}

		if (!mFlagGameClosed && !mFlagPaused) {
			mBattleField.update(elapsedSeconds);
			updatePauseButton();
			red.updateHUDPosition();
			blue.updateHUDPosition();

			switch (mGameState) {
			// The "round N" popup slides in; once updatePopupPosition reports true, the player
			// prompt follows.
			case GAMESTATE_NEW_ROUND:
				updateScoreDisplay();
				if (updatePopupPosition(elapsedSeconds, false)) {
					enterState(GAMESTATE_DISPLAY_PLAYER);
				}
				break;
			case GAMESTATE_DISPLAY_PLAYER:
				updateScoreDisplay();
				// A target y at or below zero means the popup is moving away after the tap, and
				// its arrival starts play; otherwise its arrival turns taps on.
				if (mPopupTargetPosition.y <= 0) {
					if (updatePopupPosition(elapsedSeconds, true)) {
						enterState(GAMESTATE_INGAME);
					}
				} else {
					if (updatePopupPosition(elapsedSeconds, false) && !mFlagTouchActive) {
						mFlagTouchActive = true;
					}
				}

				break;
			case GAMESTATE_INGAME:
				updateScoreDisplay();
				// mFlagNextTank is cleared at the end of every update, so a request only lasts for
				// the frame it was set in.
				if (mFlagNextTank) {
					selectNextTank();
				}
				// A requested powerup is created once and the request cleared, so it is not
				// created again next frame.
				if (requestPowerup != null) {
					Powerup.createPowerup(requestPowerup);
					requestPowerup = null;
				}
				// The turn ends when the fuel reaches exactly zero: the other army gets the turn
				// with full fuel and its prompt is shown.
				if (currentArmy.fuel == 0) {
					onSwitchArmy();
					enterState(GAMESTATE_DISPLAY_PLAYER);
				}
				break;

			case GAMESTATE_RESULT:
				updateScoreDisplay();
				// While taps are off, the popup is moved in; when it arrives, taps are turned back
				// on. After the tap in touchesEnded the same step waits for the popup sent away by
				// that tap.
				if (!mFlagTouchActive) {
					if (updatePopupPosition(elapsedSeconds, false)) {
						mFlagTouchActive = true;
					}
				}
				if (mFlagTouchActive) {
					if (mPopupTargetPosition.y <= 0) {
						if (updatePopupPosition(elapsedSeconds, true)) {
							// Example: 2:1 leads to another round, while 3:2 or 1:3 ends the
							// match.
							if (mScorePlayerOne < GAMEMODE_VERSUS_GAME_SCORE
									&& mScorePlayerTwo < GAMEMODE_VERSUS_GAME_SCORE) {
								enterState(GAMESTATE_NEW_ROUND);
							}
							else {
								enterState(GAMESTATE_RESULT_GAME);
							}
						}
					}
				}

				break;

			case GAMESTATE_RESULT_GAME:
				// Fades are counted per frame, not by time: the dim quad takes 80 frames to reach
				// 0.80, and each text fade takes 100 frames.
				if (mGameResultAlpha < 0.80f) {
					mGameResultAlpha += 0.01f;
				} else {
					switch (mFlagWinnerDisplayState) {
					case 0:
						mEndTextAlpha += 0.01f;
						if (mEndTextAlpha >= 1.0f) {
							mEndTextAlpha = 1.0f;
							mFlagWinnerDisplayState += 1;
						}
						break;

					case 1:
						mEndTextAlpha -= 0.01f;
						if (mEndTextAlpha <= 0.0f) {
							mEndTextAlpha = 0.0f;
							mFlagWinnerDisplayState += 1;
						}
						break;

					case 2:
						mEndTextAlpha += 0.01f;
						if (mEndTextAlpha >= 1.0f) {
							mEndTextAlpha = 1.0f;
							mFlagWinnerDisplayState += 1;
							// Arms the hold time of sub-step 3 as the text reaches full alpha.
							mPlayAgainTimer = GAMEMODE_VERSUS_PLAY_AGAIN_DELAY;
						}
						break;

					case 3: {
						mPlayAgainTimer -= elapsedSeconds;
						if (mPlayAgainTimer <= 0) {
							mEndTextAlpha -= 0.01f;
							if (mEndTextAlpha <= 0.0f) {
								mEndTextAlpha = 0.0f;
								mFlagWinnerDisplayState += 1;
							}
						}
						break;
					}

					case 4:
						// Taps are only enabled once the play-again display has finished moving
						// in.
						if (updatePlayAgainDisplay(elapsedSeconds)) {
							mFlagTouchActive = true;
						}
						break;
					}
				}
				break;
			}

			// Cleared in both branches so that a tank request made while paused or closed is
			// dropped.
			mFlagNextTank = false;
		} else {
			mFlagNextTank = false;
		}
	}

	/**
	 * The close request is cleared first so update() does not call close() again. Textures are
	 * removed with the GL from the render thread, and the view change is posted to the UI thread
	 * because Android only allows setContentView there.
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

	@Override
	public void enterState(int state) {
		leaveState(mGameState);

		mGameState = state;
		switch (mGameState) {
		case GAMESTATE_INGAME:
			break;

		case GAMESTATE_NEW_ROUND:
			onInitRound();
			break;

		case GAMESTATE_NEW_GAME:
			onInitGamemode();
			break;

		case GAMESTATE_DISPLAY_PLAYER: {
			// Each turn prompt centres the score box and calls the pause-button and HUD move
			// methods with true, as RESULT and onInitRound do too; onPlayerVerified calls them
			// with false.
			Sound.playSound(Sound.mJingle2);
			centerScoreDisplay();
			movePauseButton(true);
			red.moveHUDPosition(true);
			blue.moveHUDPosition(true);

			mFlagTouchStarted = false;
			// With a popup target at or below zero, the popup is moved in again and taps wait
			// until it arrives; otherwise taps are allowed at once.
			if (mPopupTargetPosition.y <= 0) {
				initPopupPosition(true);
				mFlagTouchActive = false;
			} else {
				mFlagTouchActive = true;
			}

			// Counting only starts after the first kill of the round sets 0. Example: turns 1, 2,
			// 3 then spawn a box at the third prompt and the count starts over.
			if (mPowerupTurns >= 0) {
				mPowerupTurns++;
				if (mPowerupTurns >= GAMEMODE_VERSUS_POWERUP_SPAWN) {
					mPowerupTurns = 0;
					PowerupBox.init();
				}
			}

			break;
		}
		case GAMESTATE_RESULT_GAME:
			Sound.playSound(Sound.mJingle4);
			// Resets all fade values and sub-steps so a second match ends with the same sequence.
			mGameResultAlpha = 0.0f;
			mEndTextAlpha = 0.0f;
			mPlayAgainTimer = 0;
			mFlagWinnerDisplayState = 0;
			mFlagTouchActive = false;
			mFlagTouchStarted = false;
			movePlayAgainDisplay();
			break;

		case GAMESTATE_RESULT: {
			Sound.playSound(Sound.mJingle3);
			mFlagTouchActive = false;
			mFlagTouchStarted = false;
			initPopupPosition(true);
			centerScoreDisplay();
			movePauseButton(true);
			red.moveHUDPosition(true);
			blue.moveHUDPosition(true);
			// Round scoring: blue scores only when it has more tanks left, so equal counts, for
			// example both at zero, give the point to red. currentArmy becomes the army that did
			// not score; onInitRound does not switch armies, so that army takes the first turn of
			// the next round.
			if (blue.tanks.size() > red.tanks.size()) {
				mScorePlayerOne++;
				currentArmy = red;
			} else {
				mScorePlayerTwo++;
				currentArmy = blue;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void draw(GL10 gl) {
		if (!mFlagGameClosed) {
			mBattleField.draw(gl);

			if (mGameState != GAMESTATE_RESULT_GAME) {
				drawScoreDisplay(gl);
			}

			if (!mFlagPaused) {
				drawPauseButton(gl);
			}

			drawIndicator(gl, blue.tanks, blue.boomRed, blue.boomGreen, blue.boomBlue);
			drawIndicator(gl, red.tanks, red.boomRed, red.boomGreen, red.boomBlue);
			drawIndicator(gl, Battlefield.getBattlefield().boxes, 0, 0, 0);

			red.drawHud(gl);
			blue.drawHud(gl);

			Resources res = GameThread.mResources;

			switch (mGameState) {
			case GAMESTATE_NEW_ROUND:
			case GAMESTATE_COUNTDOWN: {
				drawPopupBackground(gl);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				// Centres the label horizontally at the popup's current height.
				gl.glTranslatef((RenderThread.mSingleton.mWidth - mRoundText[0].pixelsWide) / 2.0f, mPopupPosition.y, 0);
				mRoundText[0].draw(gl);
				// The translation builds on the previous one, so the number is centred under the
				// label and moved down by its own height.
				gl.glTranslatef((mRoundText[0].pixelsWide - mNumbers[0].pixelsWide) / 2.0f, -mNumbers[0].pixelsHigh, 0);
				mNumbers[mRound - 1].draw(gl);
				gl.glPopMatrix();
				break;
			}

			case GAMESTATE_DISPLAY_PLAYER: {
				drawPopupBackground(gl);
				int textureIndex = 0;
				if (currentArmy == red) {
					textureIndex = 2;
				}

				gl.glPushMatrix();
				// Only when this resource equals 3 is the matrix reset; otherwise the text is
				// drawn in the modelview matrix already in place.
				if (GameThread.mResources.getInteger(R.integer.POPUP_TEXT_SCALE) == 3) {
					gl.glLoadIdentity();
				}
				gl.glTranslatef((RenderThread.mSingleton.mWidth - mPlayerText[textureIndex].pixelsWide) / 2.0f,
						mPopupPosition.y, 0);
				mPlayerText[textureIndex].draw(gl);

				// Tint pass: GL_ADD adds the army colour to the texel, alpha 0 with DST_COLOR/ZERO
				// blending then multiplies the framebuffer by that sum, so the underlying text
				// takes the army's colour.
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
				gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
				gl.glColor4f(currentArmy.boomRed, currentArmy.boomGreen, currentArmy.boomBlue, 0.0f);
				mPlayerText[textureIndex + 1].draw(gl);
				// Restores white, modulate and normal alpha blending so later draws are not
				// tinted.
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

				gl.glPopMatrix();

				gl.glPushMatrix();
				// The start text sits below the player text by that text's height plus a margin
				// from the resources.
				gl.glTranslatef((RenderThread.mSingleton.mWidth - mRoundText[1].pixelsWide) / 2.0f, mPopupPosition.y
						- mPlayerText[textureIndex].pixelsHigh
						- res.getDimensionPixelOffset(R.dimen.FIGHT_TEXT_MARGIN_TOP), 0);
				mRoundText[1].draw(gl);
				gl.glPopMatrix();
				break;
			}
			case GAMESTATE_RESULT: {
				drawPopupBackground(gl);

				int textureIndex = 0;
				Army winner = blue;
				// The winner is the army that scored in enterState: red unless blue has more tanks.
				if (blue.tanks.size() <= red.tanks.size()) {
					textureIndex = 2;
					winner = red;
				}

				gl.glPushMatrix();
				if (GameThread.mResources.getInteger(R.integer.POPUP_TEXT_SCALE) == 3) {
					gl.glLoadIdentity();
				}
				gl.glTranslatef((RenderThread.mSingleton.mWidth - mPlayerText[textureIndex].pixelsWide) / 2.0f,
						mPopupPosition.y, 0);
				mPlayerText[textureIndex].draw(gl);

				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
				gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
				gl.glColor4f(winner.boomRed, winner.boomGreen, winner.boomBlue, 0.0f);
				mPlayerText[textureIndex + 1].draw(gl);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

				gl.glPopMatrix();

				gl.glPushMatrix();
				// The wins text goes under the player text, raised by a margin from the resources.
				gl.glTranslatef((RenderThread.mSingleton.mWidth - mResultText[0].pixelsWide) / 2.0f, mPopupPosition.y
						- mPlayerText[textureIndex].pixelsHigh - mResultText[0].pixelsHigh
						+ res.getDimensionPixelOffset(R.dimen.WINS_TEXT_MARGIN_TOP), 0);
				mResultText[0].draw(gl);

				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
				gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
				gl.glColor4f(winner.boomRed, winner.boomGreen, winner.boomBlue, 0.0f);
				mResultText[1].draw(gl);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

				gl.glPopMatrix();
				break;
			}
			case GAMESTATE_RESULT_GAME: {
				gl.glPushMatrix();
				gl.glLoadIdentity();
				// Texturing is off while the untextured quad is drawn, so only the colour and
				// alpha count.
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glColor4f(0.20f, 0.20f, 0.20f, mGameResultAlpha);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mEndTextRect);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glPopMatrix();

				switch (mFlagWinnerDisplayState) {
				case 0: // battle is over
				case 1: {
					gl.glPushMatrix();
					gl.glColor4f(1.0f, 1.0f, 1.0f, mEndTextAlpha);
					gl.glTranslatef((RenderThread.mSingleton.mWidth - mEndText.pixelsWide) / 2.0f,
							(RenderThread.mSingleton.mHeight - mEndText.pixelsHigh) / 2.0f, 0);
					mEndText.draw(gl);
					gl.glPopMatrix();
					break;
				}
				case 2: // XY has won
				case 3: {
					int textureIndex = 0;
					Army winner = blue;
					// Decided by score; because the match ends at 3 points with one point per
					// round, it cannot end in a tie.
					if (mScorePlayerTwo > mScorePlayerOne) {
						textureIndex = 2;
						winner = red;
					}

					gl.glPushMatrix();
					gl.glColor4f(1.0f, 1.0f, 1.0f, mEndTextAlpha);
					gl.glTranslatef((RenderThread.mSingleton.mWidth - mPlayerText[textureIndex].pixelsWide) / 2.0f,
							(RenderThread.mSingleton.mHeight >> 1) + 20, 0);
					mPlayerText[textureIndex].draw(gl);

					gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
					gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
					gl.glColor4f(winner.boomRed, winner.boomGreen, winner.boomBlue, mEndTextAlpha);
					mPlayerText[textureIndex + 1].draw(gl);
					gl.glColor4f(1.0f, 1.0f, 1.0f, mEndTextAlpha);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

					gl.glPopMatrix();

					gl.glPushMatrix();
					gl.glTranslatef((RenderThread.mSingleton.mWidth - mResultText[0].pixelsWide) / 2.0f,
							(RenderThread.mSingleton.mHeight >> 1) - mResultText[0].pixelsHigh + 20, 0);
					mResultText[0].draw(gl);

					gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
					gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
					gl.glColor4f(winner.boomRed, winner.boomGreen, winner.boomBlue, mEndTextAlpha);
					mResultText[1].draw(gl);
					gl.glColor4f(1.0f, 1.0f, 1.0f, mEndTextAlpha);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

					gl.glPopMatrix();
					break;
				}
				case 4: // play again?
				{
					// Full alpha here because the end texts have faded mEndTextAlpha to zero.
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					drawPlayAgainDisplay(gl);
					break;
				}
				}
				break;
			}
			default:
				break;
			}

			// paused?
			if (mFlagPaused) {
				// The pause overlay reuses the full-screen quad at 0.85 alpha and centres the
				// pause text on it.
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glColor4f(0.20f, 0.20f, 0.20f, 0.85f);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mEndTextRect);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glTranslatef((RenderThread.mSingleton.mWidth >> 1) - (mPauseText.pixelsWide / 2), (RenderThread.mSingleton.mHeight >> 1)
						- (mPauseText.pixelsHigh / 2), 0);
				mPauseText.draw(gl);
				gl.glPopMatrix();
				
				// The pause button is drawn again above the dim layer so it stays visible for
				// unpausing.
				drawPauseButton(gl);
			}
		}
	}

	/**
	 * Draws the score box at mScorePosition, anchored at its top centre, then player one's digit
	 * and 29 scaled units to the right player two's digit. Tints depend on how far the box has
	 * moved from the screen centre.
	 */
	private void drawScoreDisplay(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(mScorePosition.x - mScoreBackground[0].pixelsWide / 2.0f, mScorePosition.y
				- mScoreBackground[0].pixelsHigh, 0);

		gl.glColor4f(1.0f, 1.0f, 1.0f, mScoreAlphaValue);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mScoreBackground[0].draw(gl);

		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		float r;
		float g;
		float b;
		// Left of centre the box fades from neutral toward red. Example: width 480 and x = 120
		// give 1 - 120/240 = 0.5, halfway between the colours.
		if (mScorePosition.x < (RenderThread.mSingleton.mWidth >> 1)) {
			float colorValue = 1.0f - (mScorePosition.x / (RenderThread.mSingleton.mWidth >> 1));
			r = neutral.boomRed + (red.boomRed - neutral.boomRed) * colorValue;
			g = neutral.boomGreen + (red.boomGreen - neutral.boomGreen) * colorValue;
			b = neutral.boomBlue + (red.boomBlue - neutral.boomBlue) * colorValue;
		} else if (mScorePosition.x > (RenderThread.mSingleton.mWidth >> 1)) {
			float colorValue = (mScorePosition.x - (RenderThread.mSingleton.mWidth >> 1)) / (RenderThread.mSingleton.mWidth >> 1);
			r = neutral.boomRed + (blue.boomRed - neutral.boomRed) * colorValue;
			g = neutral.boomGreen + (blue.boomGreen - neutral.boomGreen) * colorValue;
			b = neutral.boomBlue + (blue.boomBlue - neutral.boomBlue) * colorValue;
		} else {
			r = neutral.boomRed;
			g = neutral.boomRed;
			b = neutral.boomRed;
		}
		gl.glColor4f(r, g, b, 0.0f);
		mScoreBackground[1].draw(gl);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Offsets are multiplied by the screen density so the digits line up with the box at any
		// resolution.
		gl.glTranslatef(7 * Main.mInstance.densityScaleValue, 25 * Main.mInstance.densityScaleValue, 0);

		gl.glColor4f(1.0f, 1.0f, 1.0f, mScoreAlphaValue);
		mScoreNumbers_p[mScorePlayerOne].draw(gl);

		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		// Player one's digit is fully blue at or right of the centre and fades toward neutral on
		// the left, reaching neutral at x = 0.
		if (mScorePosition.x >= (RenderThread.mSingleton.mWidth >> 1)) {
			r = blue.boomRed;
			g = blue.boomGreen;
			b = blue.boomBlue;
		} else {
			float colorValue = mScorePosition.x / (RenderThread.mSingleton.mWidth >> 1);
			r = neutral.boomRed + (blue.boomRed - neutral.boomRed) * colorValue;
			g = neutral.boomGreen + (blue.boomGreen - neutral.boomGreen) * colorValue;
			b = neutral.boomBlue + (blue.boomBlue - neutral.boomBlue) * colorValue;
		}
		gl.glColor4f(r, g, b, 0);
		mScoreNumbers_l[mScorePlayerOne].draw(gl);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glTranslatef(29 * Main.mInstance.densityScaleValue, 0 * Main.mInstance.densityScaleValue, 0);

		gl.glColor4f(1.0f, 1.0f, 1.0f, mScoreAlphaValue);
		mScoreNumbers_p[mScorePlayerTwo].draw(gl);

		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		// Player two's digit mirrors this: fully red at or left of the centre and fading toward
		// neutral as x approaches the full width.
		if (mScorePosition.x <= (RenderThread.mSingleton.mWidth >> 1)) {
			r = red.boomRed;
			g = red.boomGreen;
			b = red.boomBlue;
		} else {

			float colorValue = (1.0f - (mScorePosition.x - (RenderThread.mSingleton.mWidth >> 1)) / (RenderThread.mSingleton.mWidth >> 1));
			r = neutral.boomRed + (red.boomRed - neutral.boomRed) * colorValue;
			g = neutral.boomGreen + (red.boomGreen - neutral.boomGreen) * colorValue;
			b = neutral.boomBlue + (red.boomBlue - neutral.boomBlue) * colorValue;
		}
		gl.glColor4f(r, g, b, 0.0f);
		mScoreNumbers_l[mScorePlayerTwo].draw(gl);

		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glPopMatrix();
	}

	/**
	 * Centres the play-again label on the screen and puts OK 10 units from the left and Cancel 20
	 * units plus its width from the right, both at the height mPlayAgainPosition.y.
	 */
	public void drawPlayAgainDisplay(GL10 gl) {
		// play again? label
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef((RenderThread.mSingleton.mWidth - mPlayAgain.pixelsWide) / 2.0f, (RenderThread.mSingleton.mHeight - mPlayAgain.pixelsHigh) / 2.0f, 0);
		mPlayAgain.draw(gl);
		gl.glPopMatrix();

		// buttons
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(10.0f, mPlayAgainPosition.y, 0);
		mButtons[0].draw(gl); // ok
		gl.glTranslatef(RenderThread.mSingleton.mWidth - 20.0f - mButtons[1].pixelsWide, 0, 0);
		mButtons[1].draw(gl); // cancel
		gl.glPopMatrix();
	}

	@Override
	public void touchesBegan(float x, float y) {
		switch (mGameState) {
		case GAMESTATE_DISPLAY_PLAYER:
			if (mFlagTouchActive) {
				if (!mFlagTouchStarted) {
					mFlagTouchStarted = true;
				}
			}
			break;

		// The pause hit box spans the button width to the left of mPausePosition.x and everything
		// up to its height below mPausePosition.y; any other touch goes to the battlefield only
		// when not paused.
		case GAMESTATE_INGAME: {
			// pause button
			if (x >= mPausePosition.x - mButtonPause[0].pixelsWide && x <= mPausePosition.x
					&& y <= mPausePosition.y + mButtonPause[0].pixelsHigh) {
				Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
				mFlagPaused = !mFlagPaused;
			} else if (!mFlagPaused) {
				mBattleField.touchesBegan(x, y);
			}
			break;
		}

		case GAMESTATE_RESULT:
			if (mFlagTouchActive) {
				mFlagTouchStarted = true;
			}
			break;

		case GAMESTATE_RESULT_GAME:
			if (mFlagTouchActive) {
				mFlagTouchStarted = true;
			}
			break;
		}
	}

	@Override
	public void touchesMoved(float diffX, float diffY, float x, float y) {
		switch (mGameState) {
		case GAMESTATE_INGAME:
			if (!mFlagPaused) {
				mBattleField.touchesMoved(diffX, diffY, x, y);
			}
			break;
		}
	}

	@Override
	public void touchesEnded(float x, float y) {
		switch (mGameState) {
		case GAMESTATE_DISPLAY_PLAYER:
			if (mFlagTouchStarted && mFlagTouchActive) {
				// Sends the prompt away, starts the turn through onPlayerVerified, and blocks a
				// second tap from starting it twice.
				initPopupPosition(false);
				onPlayerVerified();
				mFlagTouchActive = false;
				Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
			}
			break;

		case GAMESTATE_INGAME:
			if (!mFlagPaused) {
				mBattleField.touchesEnded(x, y);
			}
			break;

		case GAMESTATE_RESULT:
			if (mFlagTouchStarted) {
				// Only taps while the target is at or above zero count, so a popup already leaving
				// ignores further taps.
				if (mPopupTargetPosition.y >= 0 && mFlagTouchActive) {
					initPopupPosition(false);
					mFlagTouchActive = false;
					Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
				}
			}
			break;

		case GAMESTATE_RESULT_GAME:
			if (mFlagTouchStarted) {
				// ok
				if (x <= 10 + mButtons[0].pixelsWide && y <= 10 + mButtons[0].pixelsHigh) {
					Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
					enterState(GAMESTATE_NEW_GAME);
				}
				// cancel
				if (x >= RenderThread.mSingleton.mWidth - 10 - mButtons[1].pixelsWide && y <= mButtons[0].pixelsHigh + 10) {
					Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);
					close();
				}
			}
			break;
		}
	}

	@Override
	protected void onInitGamemode() {
		mBattleField.reset();
		admobRef = (AdView) Main.mInstance.findViewById(R.id.ad);// admob
		admobRef.setKeywords(Main.mInstance.getResources().getString(R.string.T_KEYWORDS_ADMOB));
		GameThread.setGamemode(this);
		mRound = 0;
		mScorePlayerOne = 0;
		mScorePlayerTwo = 0;
		mPowerupTurns = -1;
		mFlagGameClosed = false;
		mFlagPaused = false;
		if (GameThread.mRandom.nextInt(2) == 1) {
			currentArmy = red;
		} else {
			currentArmy = blue;
		}
		onSwitchArmy();
		enterState(GAMESTATE_NEW_ROUND);
	}

	/**
	 * Rebuilds both armies' tanks, keeps powerups off until the first kill, and points the camera
	 * goal at minus half the screen, which centres the view on the origin because the camera point
	 * is the view's corner.
	 */
	private void onInitRound() {
		mRound++;
		mPowerupTurns = -1;

		mFlagNextTank = false;
		mTankSelected = 0;
		blue.createTanks(Army.sOne, mBattleField);
		red.createTanks(Army.sTwo, mBattleField);
		Battlefield.getBattlefield().cameraGoal = new CGPoint(-(RenderThread.mSingleton.mWidth >> 1), -(RenderThread.mSingleton.mHeight >> 1));
		initPopupPosition(true);

		centerScoreDisplay();
		movePauseButton(true);
		red.moveHUDPosition(true);
		blue.moveHUDPosition(true);

		Sound.playSound(Sound.mJingle1);
	}

	@Override
	public void onCloseGame() {
		mFlagGameClosed = true;
	}

	/**
	 * Runs on the tap that starts a turn: moves the score box to the side of the current army,
	 * then aims the camera at that army's tank nearest the camera point.
	 */
	private void onPlayerVerified() {
		moveScoreDisplay();
		movePauseButton(false);
		currentArmy.moveHUDPosition(false);

		// find closest tank and move camera to tank
		float minLength = Float.MAX_VALUE;
		int tankID = -1;
		Vec2 diff = new Vec2();
		int i = currentArmy.tanks.size();
		while (--i >= 0) {
			diff.set(Math.abs(currentArmy.tanks.elementAt(i).position.x - Battlefield.getBattlefield().camera.x), Math.abs(currentArmy.tanks
					.elementAt(i).position.y
					- Battlefield.getBattlefield().camera.y));
			float _length = diff.length();
			if (_length < minLength) {
				minLength = _length;
				tankID = i;
			}
		}
		// With no tanks tankID stays -1 and the camera goal is left as it is.
		if (tankID >= 0) {
			Battlefield.getBattlefield().cameraGoal.x = currentArmy.tanks.elementAt(tankID).position.x
					- (float) RenderThread.mSingleton.mWidth / 2;
			Battlefield.getBattlefield().cameraGoal.y = currentArmy.tanks.elementAt(tankID).position.y
					- (float) RenderThread.mSingleton.mHeight / 2;
			// Clamps the goal so the view stays on the field, which spans from minus to plus half
			// its size. Example: width 1024 and screen 480 allow x from -512 to 32.
			Battlefield.getBattlefield().cameraGoal.x = Math.round(Math.max(-0.5f * Battlefield.getBattlefield().size.width,
					Math.min(Battlefield.getBattlefield().cameraGoal.x,
							0.5f * Battlefield.getBattlefield().size.width - RenderThread.mSingleton.mWidth)));
			Battlefield.getBattlefield().cameraGoal.y = Math.round(Math.max(-0.5f * Battlefield.getBattlefield().size.height,
					Math.min(Battlefield.getBattlefield().cameraGoal.y,
							0.5f * Battlefield.getBattlefield().size.height - RenderThread.mSingleton.mHeight)));
		}
	}

	@Override
	public void onTankDestroyed(Tank t) {
		if (mPowerupTurns == -1) {
			PowerupBox.init();
			mPowerupTurns = 0;
		}

		if (red.tanks.size() == 0 || blue.tanks.size() == 0) {
			enterState(GAMESTATE_RESULT);
		}
	}

	/**
	 * Gives the turn to the other army; any value other than blue leads to blue. Fuel and its goal
	 * are refilled, any selected mover or shooter and its touch mode are cleared, and every tank
	 * is deselected so the new player starts with nothing selected.
	 */
	public void onSwitchArmy() {
		// switch player
		if (currentArmy == blue) {
			currentArmy = red;
		} else {
			currentArmy = blue;
		}

		currentArmy.fuel = 1.0f;
		currentArmy.fuelGoal = 1.0f;
		mBattleField.movee = null;
		mBattleField.shootee = null;

		if (mBattleField.touchState == Battlefield.TOUCH_STATE_MOVER
				|| mBattleField.touchState == Battlefield.TOUCH_STATE_SHOOTER) {
			mBattleField.touchState = Battlefield.TOUCH_STATE_IDLE;
		}

		Iterator<Tank> it = mBattleField.tanks.iterator();
		while (it.hasNext()) {
			Tank tank = it.next();
			tank.selected = false;
		}
	}

	/**
	 * Targets the top centre, 10 units below the top edge. Only on the very first call, with the
	 * position still at (0,0), does it jump there with alpha 0 so the box fades in; later calls
	 * let it slide.
	 */
	private void centerScoreDisplay() {
		mScoreTargetPosition.x = RenderThread.mSingleton.mWidth / 2.0f;
		mScoreTargetPosition.y = RenderThread.mSingleton.mHeight - 10;
		if (mScorePosition.x == 0 && mScorePosition.y == 0) {
			mScorePosition.x = mScoreTargetPosition.x;
			mScorePosition.y = mScoreTargetPosition.y;
			mScoreAlphaValue = 0.0f;
		}
	}

	/**
	 * Red's turn puts the box at the left edge and blue's at the right, each 10 units in from the
	 * edge.
	 */
	private void moveScoreDisplay() {
		if (currentArmy == red) {
			mScoreTargetPosition.x = mScoreBackground[0].pixelsWide / 2 + 10;
			mScoreTargetPosition.y = RenderThread.mSingleton.mHeight - 10;
		} else {
			mScoreTargetPosition.x = RenderThread.mSingleton.mWidth - mScoreBackground[0].pixelsWide / 2 - 10;
			mScoreTargetPosition.y = RenderThread.mSingleton.mHeight - 10;
		}
	}

	/**
	 * Eases alpha by 10% of the remaining gap and snaps to 1 once that step would be at most 0.05;
	 * from 0 this takes eight frames (0.1, 0.19, ... 0.522, then 1). Position also eases 10% per
	 * frame and snaps, returning true, once it is within one unit and alpha is 1.
	 */
	private boolean updateScoreDisplay() {
		if (mScoreAlphaValue < 1) {
			float alphaDiff = (1 - mScoreAlphaValue) * 0.10f;
			if (alphaDiff <= 0.05f) {
				mScoreAlphaValue = 1.0f;
			} else {
				mScoreAlphaValue += alphaDiff;
			}
		}

		float diffX = mScoreTargetPosition.x - mScorePosition.x;
		float diffY = mScoreTargetPosition.y - mScorePosition.y;

		if ((diffX <= 1 && diffX >= -1) && (diffY <= 1 && diffY >= -1) && mScoreAlphaValue == 1) {
			mScorePosition.x = mScoreTargetPosition.x;
			mScorePosition.y = mScoreTargetPosition.y;
			return true;
		} else {
			mScorePosition.x += diffX * 0.10f;
			mScorePosition.y += diffY * 0.10f;
		}
		return false;
	}

	@Override
	public boolean isIngame() {
		return mGameState == GAMESTATE_INGAME;
	}
}
