/*
 * Holds the running game together: onCreate restores the unlocked level from Prefs as a Track,
 * builds the GL view with its touch control and loads the three sounds. onResume starts a fresh
 * GameTimerThread, whose ticks call onFrame to advance the scene, poll tracked threads, send
 * pending reports and request a redraw. onPause drops the timer again. Static fields share the
 * tracking id, control type and ad settings with the rest of the game.
 */
package com.selrarel.cinderellarun;

import android.app.Activity;
import android.os.Bundle;

import com.selrarel.cinderellarun.mesh.DisplayConfig;
import com.selrarel.cinderellarun.mesh.MeshSurfaceView;
import com.selrarel.cinderellarun.util.Prefs;

/**
 * The launcher activity: a full-screen GL view, its touch control, the game timer and the level
 * being played.
 */
public class MainActivity extends Activity {

    /**
     * Null until onCreate reads it from the string resource.
     */
    public static String trackingId;
    public static ControlType controlType = ControlType.buttonsAndSwipes;
    private static AdSettings adSettings;

    public enum ControlType {buttons, buttonsAndSwipes, swipes, taptap}

    /**
     * Skirt and hat colours, written by PaintScreen's colour buttons.
     */
    public final float[] dressColor = new float[]{1, 1, 1, 1};
    public final float[] hatColor = new float[]{1, 1, 1, 1};
    public DisplayConfig displayConfig;
    /**
     * Volatile because the UI thread installs and clears it while the timer thread reads it.
     */
    public volatile GameTimerThread timerThread;
    public RateDownloader rateDownloader;
    SoundManager soundManager;
    private final AnalyticsReporter crashReporter = new AnalyticsReporter();
    private final ThreadPool threadPool = new ThreadPool();
    private MeshSurfaceView glView;
    /**
     * Volatile because the timer thread ticks it while setCurrentScene replaces it, for example
     * from Track.onCountdownEnd.
     */
    private volatile GameLevel currentScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so code that reaches the activity through MyApplication.getMainActivity finds
        // this instance.
        MyApplication.mainActivity = this;
        trackingId = getString(R.string.tracking_id);
        // A missing "levelId" comes back as null and starts level 0.
        Integer unlocked = Prefs.getInt("levelId", this);
        currentScene = new Track(unlocked == null ? 0 : unlocked);

        glView = new MeshSurfaceView(this);
        glView.initRenderer();
        // The touch control is sized by the screen's full pixel width and height.
        GameTouchControl touchControl = new GameTouchControl(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        glView.setOnTouchListener(touchControl);
        glView.renderer.touchControl = touchControl;
        setContentView(glView);

        soundManager = new SoundManager();
        // The sound ids are static and negative until loaded, so a recreated activity reuses the
        // loaded sounds.
        if (SoundManager.clickSoundId < 0) SoundManager.clickSoundId = SoundManager.loadSound(R.raw.click);
        if (SoundManager.winSoundId < 0) SoundManager.winSoundId = SoundManager.loadSound(R.raw.win);
        if (SoundManager.musicSoundId < 0) SoundManager.musicSoundId = SoundManager.loadSound(R.raw.music);

        rateDownloader = new RateDownloader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
        // A new thread on every resume, because onPause drops the previous one.
        timerThread = new GameTimerThread();
        timerThread.start();
    }

    @Override
    protected void onPause() {
        // The timer ends itself once it is no longer the installed one.
        timerThread = null;
        glView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes the activity by default.
        // Before the HUD exists, back does nothing.
        if (glView.renderer.hudRenderer != null) {
            glView.renderer.hudRenderer.currentState.goBack();
        }
    }

    /**
     * Runs on the game timer's thread about every 30 ms.
     */
    public void onFrame() {
        // The scene ticks before the redraw is requested, so each frame shows the state of this
        // tick.
        currentScene.tick();
        threadPool.poll();
        crashReporter.sendPending();
        glView.requestRender();
    }

    public void playSound(int soundId) {
        soundManager.playSound(soundId, 1, 1);
    }

    public AnalyticsReporter getCrashReporter() {
        return crashReporter;
    }

    public MeshSurfaceView getGlView() {
        return glView;
    }

    public GameLevel getCurrentScene() {
        return currentScene;
    }

    /**
     * Package-private so that only game code such as Track swaps levels.
     */
    void setCurrentScene(GameLevel level) {
        currentScene = level;
    }

    public static AdSettings getAdSettings() {
        return adSettings;
    }

    public static void setAdSettings(AdSettings settings) {
        adSettings = settings;
    }

    public static String getLogin() {
        return MyApplication.getAppContext().getString(R.string.default_login);
    }

    /**
     * The best results saved for every level up to the unlocked one.
     */
    public static int getTotalStars() {
        // For example, with levelId 2, level_0 = 3, level_1 unset and level_2 = 1, the total is 4.
        // Without levelId, only level_0 counts.
        Integer unlocked = Prefs.getInt("levelId", MyApplication.getAppContext());
        int total = 0;
        for (int i = 0; i <= (unlocked == null ? 0 : unlocked); i++) {
            Integer best = Prefs.getInt("level_" + i, MyApplication.getAppContext());
            if (best != null) total += best;
        }
        return total;
    }
}
