/*
 * Runs one round of a card-matching game. It builds a grid of image views for the board's cards,
 * forwards taps to the board, and reacts to the board's listener callbacks by showing, removing
 * and scoring cards. A countdown clock keeps an end time and ticks on a background java.util.Timer
 * that posts updates to the UI thread; in mode 1 the clock is never started. onPause packs the
 * round into default SharedPreferences, and onCreate rebuilds it when the saved_state flag is set,
 * while onResume and onDestroy clear that flag. The pause, confirm-exit and result panels are
 * views shown or hidden by visibility, and the result panel may wait for an interstitial ad to
 * close.
 */
package com.rennenia.memoryflags.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.MusicProvider;
import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.memoryflags.R;

import lib.core.game.board.GameBoard;
import common.core.game.data.ScoreStorage;
import common.core.app.util.AppSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements GameBoard.Listener so the board reports shown cards, matches, combos, score changes
 * and game over back here, and MusicProvider so getMusicResId can supply the loop track.
 */
public class GameActivity extends BaseActivity implements MusicProvider, GameBoard.Listener {
	private GameBoard gameBoard;
	private TextView leftLabel;
	private TextView rightLabel;
	private TextView leftValue;
	private TextView rightValue;

	private TextView timerText;
	/**
	 * Best scores by slot: timed mode uses the level index as the slot, and progress mode uses
	 * slot 0 for its running total.
	 */
	private ScoreStorage bestScores;
	private View pauseToast;
	private View resultToast;
	private View askToast;

	private View loaderView;

	private GameTimer timer;
	
	private SoundPool soundPool;
	private int correctSoundId;
	private int clickSoundId;
	protected boolean soundLoaded;

	private AlphaAnimation animation;
	private ImageView comboImage;
	/**
	 * Set by onGameOver or restored from saved state. Once true, the exit buttons stop recording
	 * scores and Back leads to the menu.
	 */
	private boolean gameOver;
	
	/**
	 * Cleared before this activity finishes on purpose (exit, replay, next level), so onPause
	 * writes no saved state that a later launch would restore.
	 */
	private boolean stateSavable;
	
	private Handler handler;
	/**
	 * The last overtime second, a negative value, that cost a point in mode 0. It starts at 1 so
	 * no negative second matches it at first. It is packed into the saved state so a restored
	 * round does not charge the same second twice.
	 */
	private int lastPenaltySecond = 1;
	private byte mode = 0; /* 0-topTime,1-pvp,2-progress*/
	/**
	 * True when the board had no cards left at game over. It chooses the result background and, in
	 * mode 2, routes exits through the confirm panel.
	 */
	private boolean won = false;
	
	
	/**
	 * Indexed by view id: createCardView gives each ImageView its array index as id, and the click
	 * handler passes that id to selectCard.
	 */
	private GameBoard.Card[] cards;	
	private int cellWidth;
	private int cellHeight;

	private String[] flagNames;
	
	private Typeface gameFont;
	/**
	 * True while an interstitial is on screen. Back is ignored until the ad listener reports that
	 * the ad closed or failed.
	 */
	private boolean adShowing = false;
	
	private SharedPreferences gamePrefs = null;

	private static String popupEnabledKey = "popup_enabled";
	/**
	 * Locale flags found by substring match in initViews. The custom font is skipped for Russian,
	 * and some ask and result texts also skip it for Spanish.
	 */
	boolean isRussian;
	boolean isSpanish;

	@Override
	public void onBackPressed() {
		// Back does nothing while the loader or an ad is visible. During play it pauses the round.
		// After the clock ends, it asks first for a won progress level that has a next level, or
		// goes to the menu once gameOver is set.
		if (loaderView.getVisibility() != View.VISIBLE && !adShowing) {
			if (!timer.isFinished()) {
				pauseGame();
			} else {
				if (mode == 2 && won && gameBoard.hasNextLevel()) {
					askToast.setVisibility(View.VISIBLE);
					askToast.bringToFront();
				} else if (gameOver) {
					exitToMenu();
				}
			}
		}
	}

	@Override
	protected void hideLoader() {
		if(loaderView != null){
			loaderView.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isGameActivity() {
		return true;
	}

	@Override
	protected void setupAdvert() {
		View advert = findViewById(R.id.layout_advert);
		if (advert != null) {
			if (!AppSettings.isAdFree(this)) {
				// Ad-free users keep the layout's own banner height; other users get a height
				// matched to the screen.
				advert.getLayoutParams().height = getAdHeightPx();
			}
		}

		super.setupAdvert();
	}

	private int getAdHeightPx() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen height in dp. For example, 1920 px at density 3.0 gives 640 dp, which keeps the
		// default 50 dp; above 720 dp the banner gets 90 dp and below 400 dp it gets 32 dp.
		int heightDp = Math.round(dm.heightPixels / dm.density);
		int reqHeightDp = 50;
		if (heightDp > 720) {
			reqHeightDp = 90;
		} else if (heightDp < 400) {
			reqHeightDp = 32;
		}

		// Converts the dp value back to pixels: 50 dp at density 3.0 gives 150 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reqHeightDp, dm));
	}

	@Override
	protected void showLoader() {
		if (loaderView != null) {
			loaderView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		// Every launch may be saved on pause until one of the exit paths clears this flag.
		stateSavable = true;
		
		bestScores = ScoreStorage.getInstance(getApplicationContext());
		handler = new Handler();
		timer = new GameTimer();
		
		gamePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A set flag means an earlier instance was paused without being destroyed, so that round
		// is rebuilt instead of starting a new one.
		if (gamePrefs.getBoolean("saved_state", false)) {

			try{
				restoreState();
			}catch(Exception e){
				Log.e("SAVE_STATE", "restore_failed", e);
				exitToMenu();
				return;
			}

			
			// Clearing the flag here means the same saved data is read at most once per save.
			gamePrefs.edit().putBoolean("saved_state", false).commit();

			
			initViews();

			// remove() is called on each card marked as removed, once initViews has given it a
			// view.
			for(GameBoard.Card card : cards){
				if(card.isRemoved()){
					card.remove();
				}
			}


			// An ended round comes back as ended. The clock stops, the board gets result 0 for a
			// win and 1 otherwise, and onGameOver recomputes won from the cards left and shows the
			// result.
			if (gameOver) {
				/*restore state of ended game*/
				timer.stop();
				
				if(won){
					gameBoard.setResult(0);
				}else{
					gameBoard.setResult(1);
				}
				
				onGameOver();
			} else {
				// An unfinished round comes back paused, behind the pause panel.
				pauseGame();
			}
		} else {
			Log.i("SAVE_STATE", "No_State_to_read");
			gameBoard = GameBoard.newGame();
	
			// The listener must be set before play so that taps route back through the callbacks
			// below.
			gameBoard.setListener(this);
	
	
			cards =  gameBoard.getCards();
			// mode is read before initViews, which lays out the labels according to it.
			mode = gameBoard.getMode();
	
			initViews();
	
	
			// Two-player rounds have no clock. In the other modes the board's limit, in
			// milliseconds, starts counting down.
			if (mode != 1) {
				timer.start(gameBoard.getTimeLimit());
			}
		}
	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Allows up to three sounds at once. soundLoaded is set by the first load that completes,
		// for either sample.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundLoaded = true;
			}
		});
		correctSoundId = soundPool.load(this, R.raw.thecorrectanswer, 1);
		clickSoundId = soundPool.load(this, R.raw.click, 1);

		// Clears the cheat flag when the round starts. If the flag is found set in onResume, every
		// card is shown.
		AppSettings.setFlag(getApplicationContext(), "cheatModeTriggerr", false);
		// posId from onFlagFound indexes this array.
		flagNames = getResources().getStringArray(R.array.flags_names);
	}

	@Override
	protected void onDestroy() {
		// Clears the flag that onPause may have just set. Saved data therefore outlives this
		// instance only when onDestroy is not reached.
		if (gamePrefs.getBoolean("saved_state", false)) {
			gamePrefs.edit().putBoolean("saved_state", false).commit();
			Log.i("SAVE_STATE", "State_clear_on_destroy");
		} else {
			Log.i("SAVE_STATE", "no_State_to_clear_on_destroy");
		}
		// Cancels the background tick Timer, then releases the SoundPool.
		timer.stop();
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		Log.i("SAVE_STATE", "save_State_on_pause");
		// The exit, replay and next-level paths clear stateSavable first, so leaving on purpose
		// writes nothing.
		if(stateSavable){
			saveState();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i("Resume", "MSG");
		
		// Being in the foreground again makes the round savable on the next pause.
		stateSavable = true;
		
		boolean cheatMode = AppSettings.getFlag(getApplicationContext(), "cheatModeTriggerr", 0);
		if (cheatMode) {
			Log.i("Cheat MODE", "MSG");
			AppSettings.setFlag(getApplicationContext(), "cheatModeTriggerr", false);
			resetCards();
		}

		// While the activity runs, the live objects are used, so the state written by the last
		// onPause is discarded.
		gamePrefs.edit().putBoolean("saved_state", false).commit();
		Log.i("SAVE_STATE", "State_clear_on_resume");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus, for example to a dialog, pauses a round still in play. Regaining focus
		// does not resume it; only the pause panel's button does.
		if (!hasFocus && !timer.isFinished()) {
			pauseGame();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void setupBoard() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int rows = gameBoard.getRows();
		int cols = gameBoard.getColumns();

		if (rows > 0 && cols > 0) {
			// The width minus a 20 px margin is split across the columns, and 68% of the screen
			// height across the rows. For example, 1080x1920 with 4 columns and 5 rows gives 265 x
			// 261 px.
			cellWidth = (metrics.widthPixels - 20) / cols;
			cellHeight = (int) (metrics.heightPixels * 0.68f) / rows;

			if (rows * cols < 35) {
				/* keep the 50:65 card proportions on small boards */
				if (cellWidth * 65 > cellHeight * 50 ) {
					// Continuing the example: 265*65 = 17225 is more than 261*50 = 13050, so the
					// width shrinks to (int)(261*0.7692308) = 200 and the height stays 261.
					cellWidth = (int) (cellHeight * 0.7692308f);
				} else {
					cellHeight = (int) (cellWidth * 1.3f);
				}
			}

			// Row i holds card indices i*cols through i*cols+cols-1.
			TableLayout gameBoardGrid = findViewById(R.id.game_board_grid);
			for (int i = 0; i < rows; i++) {
				gameBoardGrid.addView(createRow(i, rows, cols));
			}
		}
	}

	/**
	 * Creates the card's ImageView and stores it in the card's view field. Taps are ignored while
	 * the clock is paused or finished.
	 */
	private View createCardView(int cardIndex) {
		cards[cardIndex].view = new ImageView(getApplicationContext());
		cards[cardIndex].view.setBackgroundResource(R.drawable.card);
		cards[cardIndex].view.setId(cardIndex);
		cards[cardIndex].view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(timer.isRunning()){
					gameBoard.selectCard(view.getId()); 
				}
			}
		});
		return cards[cardIndex].view;
	}

	private void resetCards() {
		for (GameBoard.Card card : cards) {
			card.show();
		}
	}

	/**
	 * Binds every view and button listener. It needs mode, gameBoard and cards set beforehand, and
	 * it ends by building the grid.
	 */
	private void initViews() {
		gameFont = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
		
		isRussian = getResources().getConfiguration().locale.toString().contains("ru");
		isSpanish = getResources().getConfiguration().locale.toString().contains("es");

		loaderView = findViewById(R.id.loader);

		timerText = findViewById(R.id.text3_1);
		if(!isRussian) { timerText.setTypeface(gameFont); }
		// The timer text is hidden, but keeps its space, in two-player mode.
		timerText.setVisibility(mode != 1 ? View.VISIBLE : View.INVISIBLE);

		leftLabel = findViewById(R.id.text1_1);
		rightLabel = findViewById(R.id.text1_2);
		leftValue = findViewById(R.id.text2_1);
		rightValue = findViewById(R.id.text2_2);
		
		if(!isRussian) { 
			leftLabel.setTypeface(gameFont);
			rightLabel.setTypeface(gameFont);
			leftValue.setTypeface(gameFont);
			rightValue.setTypeface(gameFont);
		}

		if(!isRussian) { ((TextView)findViewById(R.id.text_game_paused)).setTypeface(gameFont); }
		pauseToast = findViewById(R.id.game_board_pause_toast);
		resultToast = findViewById(R.id.game_result_toast);
		askToast = findViewById(R.id.game_ask_toast);
		if(!isRussian&&!isSpanish) { ((TextView)askToast.findViewById(R.id.toast_title)).setTypeface(gameFont); }
		if(!isRussian&&!isSpanish) { ((TextView)askToast.findViewById(R.id.toast_ask)).setTypeface(gameFont); }

		// Confirms leaving. In progress mode, a round not yet over first has its points checked
		// against the best score in slot 0.
		Button yes = askToast.findViewById(R.id.toastYes);
		if(!isRussian) { yes.setTypeface(gameFont); }
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(!gameOver){
					if (mode == 2) {
						int points = gameBoard.getPlayer1Points();
						if (bestScores.getBestScore(0) < points) {
							bestScores.setBestScore(0, points);
						}
					}
				}

				pauseToast.setVisibility(View.INVISIBLE);
				exitToMenu();
				askToast.setVisibility(View.INVISIBLE);
			}
		});

		Button no = askToast.findViewById(R.id.toastNo);
		if(!isRussian) { no.setTypeface(gameFont); }
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askToast.setVisibility(View.INVISIBLE);
			}
		});

		// Exit from the result panel: a won progress level with a next level asks first, and any
		// other case leaves at once.
		View exitButton = findViewById(R.id.button_result_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 2 && won && gameBoard.hasNextLevel()) {
					askToast.setVisibility(View.VISIBLE);
					askToast.bringToFront();
				} else {
					exitToMenu();
				}
			}
		});

		// Replay resets the board and starts a fresh GameActivity. stateSavable is cleared first
		// so this instance's onPause saves nothing.
		Button reverseButton = findViewById(R.id.button_result_reverse);
		reverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 2 && won) {
					askToast.setVisibility(View.VISIBLE);
					askToast.bringToFront();
				} else {
					gameBoard.replay();
					stateSavable = false;
					startActivity(new Intent(getApplicationContext(), GameActivity.class));
					leavingApp = false;
					GameActivity.this.finish();
				}
			}
		});
		reverseButton.setVisibility(mode == 2 ? View.INVISIBLE : View.VISIBLE);

		// Advances the board, then restarts the activity. The new instance builds its board
		// through GameBoard.newGame in onCreate.
		View nextButton = findViewById(R.id.button_result_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gameBoard.nextLevel(mode != 2);
				stateSavable = false;
				startActivity(new Intent(getApplicationContext(), GameActivity.class));
				leavingApp = false;
				GameActivity.this.finish();
			}
		});

		Button resumeButton = findViewById(R.id.toastResume);
		resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeGame();
			}
		});
		if(!isRussian) { resumeButton.setTypeface(gameFont); }


		// Exit from the pause panel. Progress mode asks first. In timed mode, an unfinished round
		// still has its current points checked against that level's best score.
		Button toastExitButton = findViewById(R.id.toastExit);
		toastExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 2)
				{
					askToast.setVisibility(View.VISIBLE);
				} else {
					if (mode == 0 && !gameOver) {
						int points = gameBoard.getPlayer1Points();
						int bestScoreLevel = gameBoard.getLevel();
						if (bestScores.getBestScore(bestScoreLevel) < points) {
							bestScores.setBestScore(bestScoreLevel, points);
						}
					}
					exitToMenu();
				}
			}
		});
		if(!isRussian) { toastExitButton.setTypeface(gameFont); }

		// An alpha animation from 1 to 1 changes nothing on screen. It only times the combo image,
		// which the listener shows at the start and hides after 500 ms.
		animation = new AlphaAnimation(1, 1);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				comboImage.setVisibility(View.VISIBLE);
				comboImage.invalidate();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				comboImage.setVisibility(View.INVISIBLE);
				comboImage.invalidate();
			}
		});

		Resources res = getResources();
		comboImage = findViewById(R.id.combo_image);
		// Mode 0 shows points on the left and cards left on the right. Mode 1 shows both players,
		// with player 1 in red. Progress mode shows cards left on the left and points on the
		// right.
		if (mode == 0) {
			leftLabel.setText(res.getString(R.string.text_points) + " ");
			rightLabel.setText(res.getString(R.string.text_cards_left) + " ");
			leftValue.setText((gameBoard.getPlayer1Points()) + " ");
			rightValue.setText((gameBoard.getCardsLeft()) + " ");
			comboImage.setImageResource(R.drawable.combo);

			// Once the clock runs, the tick task rewrites this text every 100 ms.
			timerText.setText(timer.getFormattedTime());
			timerText.invalidate();

		} else if (mode == 1) {
			leftLabel.setText(res.getString(R.string.text_player1) + " ");
			rightLabel.setText(res.getString(R.string.text_player2) + " ");
			leftValue.setText((gameBoard.getPlayer1Points()) + " ");
			rightValue.setText((gameBoard.getPlayer2Points()) + " ");
			leftLabel.setTextColor(Color.RED);
			leftValue.setTextColor(Color.RED);
			comboImage.setImageResource(R.drawable.combo);
		} else {
			/*progress*/

			leftLabel.setText(res.getString(R.string.text_cards_left) + " ");
			rightLabel.setText(res.getString(R.string.text_points) + " ");
			leftValue.setText((gameBoard.getCardsLeft()) + " ");
			rightValue.setText((gameBoard.getPlayer1Points()) + " ");
			comboImage.setImageResource(R.drawable.combo_2);

			timerText.setText(timer.getFormattedTime());
			timerText.invalidate();
		}

		setupBoard();
	}

	/**
	 * Only a paused clock is resumed; the pause panel is hidden in every case.
	 */
	private void resumeGame() {
		if(timer.isPaused()){		
			timer.resume();
		}
		pauseToast.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rebuilds mode, flags, board, clock and cards from the keys that saveState wrote. It must run
	 * before initViews, which reads all of them.
	 */
	private void restoreState() {
		
		int gameData   = gamePrefs.getInt("save_state_game", -1);
		int player1    = gamePrefs.getInt("save_state_player1", -1);
		int player2    = gamePrefs.getInt("save_state_player2", -1);
		int timeLeft   = gamePrefs.getInt("save_state_time", 0);
		
		
		// The packed int holds, from bit 0 up: won (1 bit), gameOver (1), solo (1), mode (2),
		// level (4), pack (8), lastPenaltySecond (the rest). Each field is read with a shift and
		// then removed by subtracting it. With won=1, gameOver=1, solo=0, mode=2, level=3, pack=1,
		// lastPenaltySecond=1 the value is 1+2+16+96+512+131072 = 131699.
		lastPenaltySecond = gameData>>17;
		
		int restData = gameData - (lastPenaltySecond<<17);
		int packIndex = restData>>9;
		
		restData = restData - (packIndex<<9);
		int levelIndex = restData>>5;
		
		restData = restData - (levelIndex<<5);
		
		mode = (byte)(restData>>3);
		
		restData = restData - (mode<<3);
		
		boolean solo = restData>>2 == 1;
		
		restData = restData - (solo?4:0);
		
		gameOver = restData>>1 == 1;
		
		won = restData - (gameOver?2:0) == 1;
		
		// The board is rebuilt from level, pack, solo and screen size, with the saved scores for
		// both players passed back in.
		gameBoard = GameBoard.restoreGame(levelIndex, packIndex, solo, isLargeScreen(), player1, player2);
		gameBoard.setListener(this);
		// A new clock that is started and paused at once holds timeLeft as remainingMillis, so the
		// pause panel shows the saved time until the player resumes.
		timer = new GameTimer();
		if(mode!=1){
			timer.start(timeLeft);
			timer.pause();
		}

		Log.i("SAVE_STATE", "restoring_time:" + timeLeft);
		int cardsToFetch = gameBoard.getRows()*gameBoard.getColumns();
		cards = new GameBoard.Card[cardsToFetch];
		
		int cardsCount = 0;
		
		// Levels above 8 use two masks. Bit k of the first mask is card k, for k below 63, and bit
		// k of the second mask is card 63+k, so up to 126 cards fit. Lower levels use one mask,
		// where bit k is card k.
		if(levelIndex>8){
			long cardsinfo1 = gamePrefs.getLong("save_state_board", 0);
			long cardsinfo2 = gamePrefs.getLong("save_state_board_part2", 0);
			
			long chkBit = 1;
			int forI = 0;
			int forJ = 63;
			int cardId = 0;
			boolean use = false;
			for(; forI<63 ; forI++, forJ++){
				// A set bit means the card was still in play, and its id comes from
				// save_state_idCard_ plus its index. A clear bit gives id 0 and use false.
				use = (cardsinfo1&chkBit)>0;
			
				if(use){
					cardsCount++;
	
					cardId = gamePrefs.getInt("save_state_idCard_"+forI, 0);
					
				}else{
					cardId = 0;
				}
				
				cards[forI] = gameBoard.new Card(cardId, use);
				
				
				// The second half is filled only while its index is still inside the array.
				if(forJ<cards.length){
					use = (cardsinfo2&chkBit)>0;
					if(use){
						cardsCount++;
		
						cardId = gamePrefs.getInt("save_state_idCard_"+forJ, 0);
					}else{
						cardId = 0;
					}
					cards[forJ] = gameBoard.new Card(cardId, use);
				}
				
				chkBit <<= 1;
				
			}
		}else{
			long cardsinfo = gamePrefs.getLong("save_state_board", 0);
			
			long chkBit = 1;
			int forI = 0;
			int cardId = 0;
			boolean use = false;
			
			for(; forI<cardsToFetch ; forI++){
				use = (cardsinfo&chkBit)>0;
				
				if(use){
					cardsCount++;
	
					cardId = gamePrefs.getInt("save_state_idCard_"+forI, 0);
					
				}else{
					cardId = 0;
				}
				
				cards[forI] = gameBoard.new Card(cardId, use);
				
				chkBit <<= 1;
				
			}
		}
		
		// cardsCount is the number of set bits, which is the number of cards still in play; for
		// example, 12 set bits give 12.
		gameBoard.setCards(cards, cardsCount);
	}
	
	private boolean isLargeScreen(){
		Configuration conf = getResources().getConfiguration();
		boolean largeScreen = false;
		
		try{
			// Reads screenLayout through reflection; any failure counts as not large.
			Field f = conf.getClass().getDeclaredField("screenLayout");
			int value = f.getInt(conf);
			// Masking keeps only the size bits. Large and xlarge screens count as large; normal
			// and small screens do not.
			value = value & Configuration.SCREENLAYOUT_SIZE_MASK;
			
			if(value == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| value == Configuration.SCREENLAYOUT_SIZE_XLARGE){
				largeScreen = true;
			}
			
		}catch(Exception e){
			largeScreen = false;
		}

		return largeScreen;
	}

	private void saveState() {
		
		SharedPreferences.Editor editor = gamePrefs.edit();
		
		// Marks the data as present. onCreate reads the other keys only when this flag is true.
		editor.putBoolean("saved_state", true);
		
		int levelIndex = gameBoard.getLevel();
		int gameData  = 0;
		
		// Must match the layout that restoreState unpacks. Level must stay in 0..15 and pack in
		// 0..255, or the value spills into the next field. lastPenaltySecond can go negative,
		// because the overtime penalty stores negative seconds in it. The arithmetic shift in
		// restoreState still recovers it, since the low 17 bits of lastPenaltySecond<<17 are zero.
		gameData |= (won  ?1:0);
		gameData |= (gameOver?1:0)<<1;
		gameData |= (gameBoard.isSolo()?1:0)<<2;
		gameData |= mode<<3;
		gameData |= levelIndex<<5;
		gameData |= gameBoard.getPackIndex()<<9;
		gameData |= lastPenaltySecond<<17;
		
		editor.putInt("save_state_game", gameData);
		editor.putInt("save_state_player1", gameBoard.getPlayer1Points());
		editor.putInt("save_state_player2", gameBoard.getPlayer2Points());
		
		// Raw milliseconds. In timed mode this can be negative once the round runs into overtime.
		editor.putInt("save_state_time", timer.getTimeLeft());
		
		Log.i("SAVE_STATE", "saving_time:" + timer.getTimeLeft());
		
		long cardsinfo = 0;
		long chkBit = 1;
		
		// Uses the same split as restoreState. Above level 8, cards 0 to 62 go to the first mask
		// and cards 63 to 125 to the second, with bit k standing for the k-th card of each half.
		if(levelIndex>8){
			long cardsinfo2 = 0;
			
			int forI = 0;
			int forJ = 63;
	
			for(; forI<63 ; forI++, forJ++){
				// Only cards still in play get an id key. Id keys from earlier saves stay in the
				// preferences, but restore ignores them because their bit is clear.
				if(!cards[forI].isRemoved()){
					editor.putInt("save_state_idCard_"+(forI), cards[forI].getCardId());
					cardsinfo |= chkBit;
				}
				
				if(forJ<cards.length && !cards[forJ].isRemoved()){
					editor.putInt("save_state_idCard_"+(forJ), cards[forJ].getCardId());
					cardsinfo2 |= chkBit;
				}
				
				chkBit <<= 1;
			}
			
			editor.putLong("save_state_board", cardsinfo);
			editor.putLong("save_state_board_part2", cardsinfo2);
		}else{
			for(int i = 0; i<cards.length ; i++){
				if(!cards[i].isRemoved()){
					editor.putInt("save_state_idCard_"+(i), cards[i].getCardId());
					cardsinfo |= chkBit;
				}
				chkBit <<= 1;
			}
			
			editor.putLong("save_state_board", cardsinfo);
		}
		
		// commit writes synchronously, so the data is stored before onPause returns.
		editor.commit();
	}

	private void showResultPanel() {
		View resultBackground = findViewById(R.id.layout_result_back);
		// The background image depends on won; the panel is then shown above the board.
		resultBackground.setBackgroundResource(won ? R.drawable.level_complete : R.drawable.level_failed);
		resultToast.bringToFront();
		resultToast.setVisibility(View.VISIBLE);
		resultToast.bringToFront();
	}

	/**
	 * Fills the result texts and updates best scores. onGameOver calls it before trying the ad, so
	 * the panel is ready when it appears.
	 */
	private void showResult() {

		int points = 0;
		int bestScore;
		int bestScoreLevel;

		Resources res = getResources();

		boolean hasNextLevel = gameBoard.hasNextLevel();

		if (!hasNextLevel) {
			View nextButton = findViewById(R.id.button_result_next);
			nextButton.setVisibility(View.INVISIBLE);
		}

		if (mode == 0) {

			// Timed-mode score is board points plus whole seconds left, with overtime counted as
			// 0. For example, 40 points with 23500 ms left gives 40 + 23 = 63.
			int secondsLeft = timer.getTimeLeft()/1000;
			if (secondsLeft < 0) {
				secondsLeft = 0;
			}
			points = gameBoard.getPlayer1Points() + secondsLeft;

			TextView resultText;
			resultText = findViewById(R.id.result_text1);
			resultText.setText(res.getString(R.string.text_points) + " " + points + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			resultText = findViewById(R.id.result_text3);
			resultText.setText(res.getString(R.string.text_time) + " " + timer.getFormattedTime() + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			bestScoreLevel = gameBoard.getLevel();
			if (bestScores.getBestScore(bestScoreLevel) < points) {
				bestScores.setBestScore(bestScoreLevel, points);
			}
		} else if (mode == 1) {

			int point1 = gameBoard.getPlayer1Points();
			int point2 = gameBoard.getPlayer2Points();


			TextView resultText;
			resultText = findViewById(R.id.result_text1);
			resultText.setText(res.getString(R.string.text_player1) + " " + point1 + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			resultText = findViewById(R.id.result_text2);
			resultText.setText(res.getString(R.string.text_player2) + " " + point2 + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			String whoWin;

			// Equal points show the draw text; otherwise the player with more points is named
			// before the win text.
			if (point1 == point2) {
				whoWin = res.getString(R.string.text_draw);
			} else {
				whoWin = (point1 > point2 ? res.getString(R.string.text_player1) + " " : res.getString(R.string.text_player2) + " ");
				whoWin += res.getString(R.string.text_win) + " ";
			}

			resultText = findViewById(R.id.result_text4);
			resultText.setText(whoWin + " ");
			if(!isRussian && !isSpanish) { resultText.setTypeface(gameFont); }

			resultText.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			// Progress mode records its running total against the single best score in slot 0.
			points = gameBoard.getPlayer1Points();
			bestScore = bestScores.getBestScore(0);

			if (!won || !hasNextLevel) {
				View nextButton = findViewById(R.id.button_result_next);
				nextButton.setVisibility(View.INVISIBLE);
			}

			TextView resultText = findViewById(R.id.result_text1);
			resultText.setText(res.getString(R.string.text_level) + " " + (gameBoard.getLevel()) + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			resultText = findViewById(R.id.result_text2);
			resultText.setText(res.getString(R.string.text_time) + " " + timer.getFormattedTime() + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			resultText = findViewById(R.id.result_text3);
			resultText.setText(res.getString(R.string.text_total) + " " + points + " ");
			if(!isRussian) { resultText.setTypeface(gameFont); }

			resultText = findViewById(R.id.result_text4);
			resultText.setText(won && hasNextLevel ? res.getString(R.string.text_go) + " " + (gameBoard.getLevel()+1) : "");
			if(!isRussian) { resultText.setTypeface(gameFont); }


			// Hands the remaining milliseconds to the board before the next level is set up.
			gameBoard.saveTimeLeft(timer.getTimeLeft());

			if (bestScore < points) {
				bestScores.setBestScore(0, points);
			}
		}
	}

	private void pauseGame() {
		// Only a running clock is paused; the pause panel is shown even if the clock is already
		// paused or finished.
		if(timer.isRunning()){
			timer.pause();
		}
		pauseToast.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops the clock and releases the board if one exists, which may not be the case after a
	 * failed restore. It then turns off saving and opens the mode selection screen.
	 */
	private void exitToMenu() {
		timer.stop();
		if (gameBoard != null) {
			gameBoard.release();
		}
		stateSavable = false;
		startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
		leavingApp = false;
		GameActivity.this.finish();
	}

	private void stopTimer() {
		// A paused or already finished clock is left as it is.
		if(timer.isRunning()){		
			timer.stop();
		}
	}


	private TableRow createRow(int row, int rows, int cols) {
		TableRow rowView = new TableRow(getApplicationContext());
		rowView.setHorizontalGravity(Gravity.CENTER);

		for (int i = 0; i < cols; i++) {
			// The first card of a row is row times the column count; for example, row 2 of a
			// 4-column board starts at card 8.
			int cardIndex = row * cols + i;
			View thisView = createCardView(cardIndex);
			rowView.addView(thisView);
			// The layout params exist only once the view has been added to the row, so the size is
			// set after addView.
			thisView.getLayoutParams().height = cellHeight;
			thisView.getLayoutParams().width = cellWidth;
		}
		return rowView;
	}

	@Override
	protected AdRequest buildAdRequest() {
		return super.buildAdRequest();
	}

	@Override
	protected AdRequest buildAlternateAdRequest() {
		return super.buildAlternateAdRequest();
	}

	/**
	 * Countdown clock that stores an absolute end time. While running, time left is endTime minus
	 * now; once paused or stopped it is the frozen remainingMillis. Its Timer fires TimerTickTask
	 * every 100 ms from start until stop cancels it.
	 */
	class GameTimer {
		
		private long endTime;
		private long remainingMillis;
		private Timer ticker;
		
		private boolean started;
		private boolean paused;
		private boolean finished;
		
		public GameTimer(){
			endTime = 0;
			ticker = new Timer();
			started = false;
			paused = false;
			finished = false;
		}
		
		/**
		 * Freezes the remaining time. It does nothing before start or when the clock is already
		 * paused.
		 */
		private void pause(){
			if(isStarted() && !paused){
				remainingMillis = getTimeLeft();
				paused = true;
				Log.i("TIMER_", "pause_time_left: "+ remainingMillis);
			}
		}
		
		/**
		 * Moves the end time forward so paused time is not counted; for example, 30000 ms left at
		 * resume gives endTime = now + 30000.
		 */
		private void resume(){
			if(paused){
				endTime = System.currentTimeMillis() + remainingMillis; 
				paused = false;
			}
		}
		
		/**
		 * Freezes the remaining time and cancels ticking. A cancelled java.util.Timer accepts no
		 * new tasks.
		 */
		private void stop(){
			remainingMillis = getTimeLeft();
			finished = true;
			ticker.cancel();
			ticker.purge();
		}
		
		/**
		 * Checks only finished and paused, so it is true before start as well. That is what lets
		 * taps through in mode 1, where the clock never starts.
		 */
		public boolean isRunning(){
			return !finished && !paused;
		}
		
		public boolean isStarted(){
			return started;
		}
		
		public boolean isFinished(){
			return finished;
		}
		
		public boolean isPaused(){
			return paused;
		}
		
		/**
		 * Pushes the end time back. While paused the bonus has no effect, because resume rebuilds
		 * endTime from remainingMillis.
		 */
		private void addTime(int mlSeconds){
			endTime += mlSeconds;
		}
		
		/**
		 * Acts only on the first call. The first tick fires at once, then every 100 ms on the
		 * Timer's own thread.
		 */
		private void start(int timeLeft){
			if(!started){
				started = true; 
				paused = false;
				endTime = System.currentTimeMillis() + timeLeft;
				ticker.scheduleAtFixedRate(new TimerTickTask(), 0, 100);
			}
		}
		
		public String getFormattedTime(){
			int timeLeft;
			if(paused||finished){
				timeLeft = (int)remainingMillis;
			}else{
				timeLeft = (int)(endTime - System.currentTimeMillis());
			}
			
			int seconds = timeLeft / 1000;
			int minutes = seconds / 60;
			seconds = seconds % 60;
			
			// Division truncates toward zero, so negative time keeps its sign on both parts and
			// only the minutes get the "-". Examples: 125000 gives "02:05", -5500 gives "-00:05",
			// -60000 gives "-01:00", and -65000 gives "-01:05".
			String fmtSeconds = ((seconds>9)?"":(seconds<0?(seconds>-10?"0":""):"0"))+seconds*(seconds<0?-1:1);
			String fmtMinutes;
			if (minutes > 9) {
				fmtMinutes = "" + minutes;
			} else if (minutes > 0) {
				fmtMinutes = "0" + minutes;
			} else if (minutes < 0 || seconds < 0) {
				fmtMinutes = (minutes > -10 ? "-0" + minutes * -1 : "" + minutes);
			} else {
				fmtMinutes = "0" + minutes;
			}
			
			return fmtMinutes+":"+fmtSeconds;
		}
		
		/**
		 * Milliseconds, which go negative once the clock runs past its end.
		 */
		public int getTimeLeft(){
			return (int)(paused||finished?remainingMillis:(endTime - System.currentTimeMillis()));
		}
	}
	
	@Override
	public void onPairMatched(final int first, final int second) {
		// Shows the second card and plays the match sound. Both cards are removed 300 ms later, so
		// the pair stays visible briefly.
		onCardShown(second);
		if (soundLoaded && AppSettings.isSoundEnabled(getApplicationContext())) {
			soundPool.play(correctSoundId, 1, 1, 1, 0, 1);
		}
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cards[first].remove();
				cards[second].remove();
			}
		}, 300);
	}
	
	@Override
	public void onCombo(int timeBonus) {
		// Only progress mode turns a combo into extra time and refreshes the timer text at once.
		// Every mode plays the combo image animation.
		if (mode == 2) {
			timer.addTime(timeBonus);
			timerText.setText(timer.getFormattedTime());
			timerText.invalidate();
		}
		comboImage.startAnimation(animation);
	}

	@Override
	public void onCardShown(int cardIndex) {
		cards[cardIndex].show();
		if (soundLoaded && AppSettings.isSoundEnabled(getApplicationContext())) {
			soundPool.play(clickSoundId, 1, 1, 1, 0, 1);
		}
	}

	@Override
	public void onGameOver() {
		// Marks the round over, stops a running clock and sets won when no cards are left. In mode
		// 2 this is also reached from the tick task when time runs out.
		gameOver = true;
		stopTimer();
		won = gameBoard.getCardsLeft() == 0;
		// After 500 ms it closes any country toast, fills in the results and tries an
		// interstitial. The panel appears at once when no ad is shown, or otherwise when the ad
		// closes, fails or sends the user out of the app.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CountryToast.cancelToast();
				showResult();
				boolean adShown = showInterstitial(1, true, new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						// Closing the ad and leaving the app both go through the failure handler,
						// which shows the panel and clears adShowing.
						onAdFailedToLoad(-101);
					}
					@Override
					public void onAdFailedToLoad(int i) {
						super.onAdFailedToLoad(i);
						showResultPanel();
						adShowing = false;
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						onAdFailedToLoad(-101);
					}
				});

				if (adShown) {
					adShowing = true;
				} else {
					showResultPanel();
					adShowing = false;
				}
			}
		}, 500);
	}

	@Override
	public void onCardState(int cardIndex, boolean goodState) {
		cards[cardIndex].setGoodState(goodState);
	}

	@Override
	public int getMusicResId() {
		return R.raw.gameloop3;
	}

	@Override
    public void onScoreChanged(int first, int second, boolean isPlayer1, int cardsLeft) {
		// In mode 1, isPlayer1 false puts the left side in red and true puts the right side in
		// red. The other modes write points and cards left to the same sides that initViews
		// labelled.
		if (mode == 1) {
			if (!isPlayer1) {
				leftLabel.setTextColor(Color.RED);
				leftValue.setTextColor(Color.RED);
				rightLabel.setTextColor(Color.BLACK);
				rightValue.setTextColor(Color.BLACK);
			} else {
				leftLabel.setTextColor(Color.BLACK);
				leftValue.setTextColor(Color.BLACK);
				rightLabel.setTextColor(Color.RED);
				rightValue.setTextColor(Color.RED);
			}
			leftValue.setText(first + " ");
			rightValue.setText(second + " ");
		} else if (mode == 0) {
			leftValue.setText(first + " ");
			rightValue.setText(cardsLeft + " ");
		} else {
			rightValue.setText(first + " "); /*points*/
			leftValue.setText(cardsLeft + " "); /*cards*/
		}
    }

	@Override
    public void onFlagFound(int iconId, int posId) {
		// Nothing is shown when the popup preference is off; otherwise posId picks the country
		// name.
		if (!isPopupEnabled()) {
			return;
		}
		GameActivity.CountryToast.show(this, iconId, flagNames[posId], false);
    }

	/**
	 * Reads popup_enabled once, defaulting to true, and caches it for the life of the activity, so
	 * a later preference change takes effect in the next instance.
	 */
	private boolean isPopupEnabled() {

		if (preferencesLoaded) {
			return popupEnabled;
		}

		if (defaultPreferences == null) {
			defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		preferencesLoaded = true;
		popupEnabled = defaultPreferences.getBoolean(popupEnabledKey, true);

		return popupEnabled;
	}

	boolean preferencesLoaded;
	boolean popupEnabled;
	private SharedPreferences defaultPreferences;

	/**
	 * Keeps at most one country toast. Each show cancels the previous toast, and the static field
	 * lets onGameOver cancel it. The context must be a GameActivity, because show reads its loader
	 * view.
	 */
	public static class CountryToast {
		private static Toast toast;
		public static void cancelToast() {
			if (toast != null) {
				toast.cancel();
			}
		}
		public static void show(Context context, int flagResourceId, String flagName, boolean bottom) {
			cancelToast();
			// No popup is shown while the loader covers the screen.
			if (((GameActivity) context).loaderView.getVisibility() == View.VISIBLE) {
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(context);
			View toastView = inflater.inflate(R.layout.layout_country_toast, null);
			((ImageView)toastView.findViewById(R.id.toastFlag)).setImageResource(flagResourceId);
			((TextView)toastView.findViewById(R.id.toastCountry)).setText(flagName);

			// The local copy lets the delayed cancel close this toast even after a later show has
			// replaced the static field, so each toast lasts about one second.
			final Toast shown = new Toast(context);
			toast = shown;
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 15);
			toast.setView(toastView);
			toast.show();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					shown.cancel();
				}
			}, 1000);
		}
	}

	/**
	 * Runs on the Timer thread, so all work is posted to the UI thread. The running check skips
	 * ticks while paused or after stop.
	 */
	private class TimerTickTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (timer.isRunning()) {
						timerText.setText(timer.getFormattedTime());
						timerText.invalidate();

						int millis = timer.getTimeLeft();
						int seconds = millis / 1000;

						// Below 300 ms, progress mode ends the round, while timed mode keeps
						// running into negative time and loses points. Two-player mode never gets
						// here because its clock is never started.
						if (millis < 300) {
							if (mode == 2) {
								GameActivity.this.onGameOver(); /*end game*/
							} else if (mode == 0) {
								// Integer division rounds toward zero, so seconds only turns
								// negative once the timer is a full second past zero. Every 10 s
								// of overtime costs one point (at -10, -20, ...). The ~10 ticks
								// per second would otherwise deduct that point up to ten times;
								// lastPenaltySecond remembers the last penalised second to
								// prevent this.
								if (seconds < 0) {
									if (lastPenaltySecond != seconds) {
										// For example, -10400 ms gives seconds -10, which differs
										// from the stored 1, so one point is deducted and -10 is
										// stored. Later ticks down to -10999 ms see -10 again and
										// skip.
										if (seconds % 10 == 0) {
											gameBoard.addPoints(-1);
											lastPenaltySecond = seconds;
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}
}
