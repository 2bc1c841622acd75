/*
 * Lets the player pick a game mode and then a level before launching GameActivity. A ViewFlipper
 * holds the mode list as child 0 and the level grid as child 1. Modes 0 and 1 flip to the grid,
 * mode 2 starts level 0 at once, and Back flips back or returns to the main screen. Choices go
 * into the shared GameManager singleton. High scores loaded in onCreate are shown beside the mode
 * list and each level with a one-place offset.
 */
package com.rennenia.memoryflags.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import common.core.app.util.AppSettings;
import common.core.game.data.ScoreStorage;
import common.core.game.logic.GameManager;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.activity.MusicProvider;
import com.rennenia.memoryflags.R;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Field;
import java.util.Calendar;

public class ModeSelectionActivity extends BaseActivity implements MusicProvider {

    /**
     * Level labels from GameManager; their count sizes both the grid and scoreViews.
     */
    private String[] levelNames;
    private Typeface typeface;
    /**
     * One slot per level, filled by the adapter only in mode 0; slots for levels never drawn stay
     * null.
     */
    private TextView[] scoreViews;
    /**
     * Index 0 feeds the label beside the mode list; grid position p reads index p + 1.
     */
    private int[] highScores;
    private GameManager gameManager;
    /** Selected game mode */
    private byte selectedMode = 0;
    /**
     * Child 0 is the mode list and child 1 the level grid, as onBackPressed assumes.
     */
    ViewFlipper modeFlipper;
    /**
     * Set in setupViews; true when the locale string contains "ru", which skips every custom
     * typeface on this screen.
     */
    boolean isRussian;
    /** Preference key of the winter theme switch */
    private static String winterModeKey = "WINTER_IS_COMMING";
    /**
     * Created lazily by isWinterMode.
     */
    private SharedPreferences prefs;

    /**
     * E.g. 2400 px at density 2.0 is 1200 dp, above 720, so the slot is 90 dp, returned as 180 px.
     */
    private int computeAdHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dp = Math.round(metrics.heightPixels / metrics.density);
        int h;
        if (dp > 720) // Extra super large screens
            h = 90;
        else if ( dp < 400) // Super small screens
            h = 32;
        else
            h = 50;

        int height = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, h, metrics));
        return height;
    }

    /**
     * Only December can return true; the stored switch counts as true when absent.
     */
    private boolean isWinterMode() {
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.MONTH) != Calendar.DECEMBER) {
            return false;
        }
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return prefs.getBoolean(winterModeKey, true);
    }

    private void setupViews() {
        isRussian = getResources().getConfiguration().locale.toString()
                .contains("ru");
        typeface = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
        modeFlipper = findViewById(R.id.mode_selection_flipper);

        Button singleButton = findViewById(R.id.layout_mode_list_singleButton);
        singleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is also kept locally so the adapter knows whether to draw scores;
                // showNext brings in the level grid.
                gameManager.setMode((byte) 0);
                selectedMode = 0;
                modeFlipper.showNext();
            }
        });
        if (!isRussian)
            singleButton.setTypeface(typeface);

        TextView score = findViewById(R.id.textScore);
        if (!isRussian)
            score.setTypeface(typeface);

        // Index 0 of the scores belongs to this label, not to any grid level.
        score.setText("HI: " + highScores[0] + " ");

        scoreViews = new TextView[levelNames.length];

        Button help = findViewById(R.id.button_help);
        help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startHelpActivity();
            }
        });
        if (!isRussian)
            help.setTypeface(typeface);
        Button multiButton = findViewById(R.id.layout_mode_list_multiButton);
        multiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameManager.setMode((byte) 1);
                selectedMode = 1;
                modeFlipper.showNext();
            }
        });
        if (!isRussian)
            multiButton.setTypeface(typeface);
        Button challengeButton = findViewById(R.id.layout_mode_list_challengeButton);
        challengeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 skips the grid and starts level 0 directly.
                gameManager.setMode((byte) 2);
                startGame(0);
            }
        });
        if (!isRussian)
            challengeButton.setTypeface(typeface);
        GridView levelSelectGrid = findViewById(R.id.level_select_grid);
        levelSelectGrid.setAdapter(new LevelAdapter());

        // The extra 10x10 level appears only on large or xlarge screens. It starts level 9, and
        // its score reads index 10, matching the grid's offset of one.
        if (isLargeScreen()) {
            Button largeLevelButton = findViewById(R.id.large_level_button);
            if (!isRussian)
                largeLevelButton.setTypeface(typeface);
            largeLevelButton.setText("10x10");

            largeLevelButton.setVisibility(View.VISIBLE);
            largeLevelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGame(9);
                }
            });
            // selectedMode is still 0 during setup, so this score is always written when the
            // screen is created.
            if(selectedMode == 0) {
                TextView largeScore = findViewById(R.id.large_level_text);
                if (!isRussian)
                    largeScore.setTypeface(typeface);

                largeScore.setText("HI:" + highScores[10] + " ");
            }
        }

        // Only switches to the winter logo; otherwise the layout's default logo stays.
        showChristmasLogo();
    }

    private void showChristmasLogo() {
        if (isWinterMode()) {
            ImageView imageView = findViewById(R.id.layout_main_logo);
            imageView.setImageResource(R.drawable.logo_christmas);

            View snowView = findViewById(R.id.image_snow);
            snowView.setVisibility(View.VISIBLE);
        }
    }

    private void startGame(int level) {
        // commit() writes saved_state synchronously before the launch. startActivity only queues
        // the new screen, so the level set afterwards is in place before GameActivity is created.
        PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext())
                .edit()
                .putBoolean("saved_state", false).commit();
        startActivity(new Intent(
                getApplicationContext(), GameActivity.class));
        leavingApp = false;
        gameManager.setLevel(level);
        finish();
    }

    private boolean isLargeScreen() {
        Configuration configuration = getResources().getConfiguration();
        try {
            // Reads screenLayout by reflection, and any reflection error counts as not large. Only
            // the masked size bits are compared, e.g. size bits equal to SCREENLAYOUT_SIZE_LARGE
            // give true.
            Field f = configuration.getClass().getDeclaredField("screenLayout");
            int screenLayout = f.getInt(configuration);
            int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void startHelpActivity() {
        // This screen finishes itself here, and HelpActivity starts it again on Back.
        startActivity(new Intent(getApplicationContext(),
                HelpActivity.class));
        leavingApp = false;
        finish();
    }

    @Override
    protected boolean isMenuScreen() {
        return true;
    }

    @Override
    protected void setupAdvert() {
        View advert = findViewById(R.id.layout_advert);
        if (advert != null && !AppSettings.isAdFree
                (this)) {
            advert.getLayoutParams().height = computeAdHeight();
        }
        super.setupAdvert();
    }

    @Override
    protected AdRequest buildAdRequest() {
        return super.buildAdRequest();
    }

    @Override
    protected AdRequest buildAlternateAdRequest() {
        return super.buildAlternateAdRequest();
    }

    @Override
    public int getMusicResId() {
        return R.raw.gameloop3;
    }

    @Override
    public void onBackPressed() {
        // On the level grid Back returns to the mode list; on the mode list it starts a new main
        // screen and finishes this one.
        if (modeFlipper.getDisplayedChild() == 1) {
            modeFlipper.showPrevious();
        } else {
            leavingApp = false;
            startActivity(new Intent(getApplicationContext(),
                    MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_mode_selection);
        // Must run before setupViews, which indexes highScores and sizes scoreViews from
        // levelNames. reset runs on the shared GameManager every time this screen is created.
        highScores = ScoreStorage.getInstance(getApplicationContext()).getHighScores();
        gameManager = GameManager.getInstance();
        levelNames = gameManager.getLevelNames();
        gameManager.reset();
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Backs the level grid with one button per level name; a click passes the item's position to
     * startGame as the level number.
     */
    class LevelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return levelNames.length;
        }

        @Override
        public Object getItem(int position) {
            return levelNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View reuseView, ViewGroup parent) {
            // Inflates a new row on every call and ignores reuseView, so each getView builds fresh
            // views and listeners.
            View view = getLayoutInflater().inflate(
                    R.layout.layout_element_level, null);
            Button b = view.findViewById(R.id.levelButton);
            b.setText(levelNames[position]);
            if (!isRussian)
                b.setTypeface(typeface);
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGame(position);
                }
            });
            // Scores are drawn only while selectedMode is 0, e.g. position 2 shows highScores[3].
            // Mode 1 is stored before the grid flips in, so in that mode the layout's default
            // score text stays.
            if(selectedMode == 0) {
                scoreViews[position] = view.findViewById(R.id.textSCORE);
                if (!isRussian)
                    scoreViews[position].setTypeface(typeface);

                scoreViews[position].setText("HI:" + highScores[position + 1] + " ");
            }
            return view;
        }
    }
}
