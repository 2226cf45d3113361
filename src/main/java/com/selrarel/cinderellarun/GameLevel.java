/*
 * Holds the shared state of one playable level and drives it tick by tick. tick advances the game
 * field only while the HUD shows the play or background state. Once onWin or onGameOver sets
 * finished, each active tick decrements countdown, and from the tick on which it reaches zero
 * onCountdownEnd runs on every further tick; subclasses override that hook. onWin also saves this
 * level's best progress and raises the unlocked level index in preferences.
 */
package com.selrarel.cinderellarun;

import android.util.Log;

import com.selrarel.cinderellarun.util.Prefs;

public abstract class GameLevel {

    /**
     * Progress value that onWin saves as this level's best when it beats the stored value.
     */
    public int bestProgress = 0;

    /**
     * Number of active ticks to wait after a loss, or after a win, before onCountdownEnd runs.
     */
    public int loseDelay = 60;
    public int winDelay = 60;

    public int countdown;

    public int attempts = 0;

    public boolean finished;
    public boolean won;

    public int bonusCounter;

    public final int levelIndex;
    public Movable gameField;

    public GameLevel(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    private boolean isGameActive() {
        return MyApplication.getMainActivity().getGlView().renderer.hudRenderer != null && (MyApplication.getMainActivity().getGlView().renderer.hudRenderer.currentState == MyApplication.getMainActivity().getGlView().renderer.hudRenderer.playScreen ||
                MyApplication.getMainActivity().getGlView().renderer.hudRenderer.currentState == MyApplication.getMainActivity().getGlView().renderer.hudRenderer.backgroundState);
    }

    public void onWin() {
        Log.e("", "win");
        finished = true;
        won = true;
        // The saved best never decreases: a worse run leaves the stored value unchanged.
        // Nothing is stored before a level's first win, and nothing before the first unlock.
        Integer best = Prefs.getInt("level_" + levelIndex, MyApplication.getAppContext());
        Integer unlocked = Prefs.getInt("levelId", MyApplication.getAppContext());
        Prefs.putInt("level_" + levelIndex, MyApplication.getAppContext(), Math.max(bestProgress, best == null ? 0 : best));
        // The unlocked index records the highest level reached: winning level 2 stores 3, and
        // winning level 1 afterwards leaves 3 in place.
        Prefs.putInt("levelId", MyApplication.getAppContext(), Math.max(levelIndex + 1, unlocked == null ? 0 : unlocked));
        MyApplication.getMainActivity().getGlView().renderer.hudRenderer.menuState.setCurrentLevel(levelIndex + 1);
        countdown = winDelay;
    }

    public void onGameOver() {
        finished = true;
        Log.e("", "gameOver");
        countdown = loseDelay;
    }

    public void onCountdownEnd() {
    }

    /**
     * Returns false and updates nothing when the game screen is not active, so the field and the
     * countdown pause while the player is away.
     */
    public boolean tick() {
        if (isGameActive()) {
            gameField.update();
            if (finished) {
                countdown--;
                if (countdown <= 0) {
                    onCountdownEnd();
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
