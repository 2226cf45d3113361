package com.selrarel.cinderellarun;

import android.util.SparseArray;

import com.selrarel.cinderellarun.mesh.MeshRenderer;
import com.selrarel.cinderellarun.scene.GameController;

import java.util.Random;

/**
 * A level: a road of steps climbing one unit per row, each step one unit further along +x (right)
 * or +y (left) than the one below. The runner leaves each step in the direction it is going; a
 * direction the road doesn't take makes it fall.
 */
public class Track extends GameLevel {

    /**
     * Ticks the runner takes from one step to the next.
     */
    static final int STEP_TICKS = 8;
    static final float FALL_SPEED = 0.25f;
    static final float[][] BONUS_COLORS = {{1, 0.8f, 0, 1}, {1, 0.3f, 0.3f, 1}, {0.3f, 1, 0.4f, 1}, {0.4f, 0.6f, 1, 1}};

    /**
     * Row to step position x, y, z. Row 0 is the start beside the castle; rows above lastRow
     * have no step.
     */
    public final SparseArray<float[]> positions = new SparseArray<>();
    /**
     * Row to bonus; read and written under its own lock.
     */
    public final SparseArray<Bonus> bonuses = new SparseArray<>();
    public final int frameIndex;
    public final int lastRow;

    /**
     * The same level index always builds the same road and bonuses.
     */
    public Track(int levelIndex) {
        super(levelIndex);
        frameIndex = levelIndex;
        lastRow = 30 + 10 * levelIndex;
        Random random = new Random(levelIndex);
        boolean right = random.nextBoolean();
        float x = 0, y = 0;
        int run = 0;
        positions.put(0, new float[]{0, 0, 0});
        for (int row = 1; row <= lastRow; row++) {
            // Runs of at least two steps, so every turn can be made in time.
            if (run >= 2 && random.nextInt(3) == 0) {
                right = !right;
                run = 0;
            }
            run++;
            if (right) x++;
            else y++;
            positions.put(row, new float[]{x, y, row});
            if (row > 1 && row < lastRow && random.nextInt(4) == 0) {
                bonuses.put(row, new Bonus(new float[]{x, y, row}, BONUS_COLORS[random.nextInt(BONUS_COLORS.length)].clone()));
            }
        }
        Runner runner = new Runner();
        runner.goingRight = positions.get(1)[0] > 0;
        gameField = runner;
    }

    private GameController hud() {
        return MyApplication.getMainActivity().getGlView().renderer.hudRenderer;
    }

    @Override
    public void onWin() {
        bestProgress = bonusCounter;
        super.onWin();
        hud().setPendingState(hud().backgroundState);
        MyApplication.getMainActivity().playSound(SoundManager.winSoundId);
    }

    @Override
    public void onGameOver() {
        super.onGameOver();
        hud().setPendingState(hud().backgroundState);
    }

    /**
     * Sets up the next level after a win, this one again after a loss, and returns to PlayState.
     * Later calls find the level already replaced and do nothing.
     */
    @Override
    public void onCountdownEnd() {
        if (MyApplication.getMainActivity().getCurrentScene() != this) return;
        Track next = new Track(won ? levelIndex + 1 : levelIndex);
        next.attempts = won ? 0 : attempts + 1;
        MyApplication.getMainActivity().setCurrentScene(next);
        hud().setPendingState(hud().playState);
    }

    void collectBonus(int row) {
        Bonus bonus;
        synchronized (bonuses) {
            bonus = bonuses.get(row);
            bonuses.remove(row);
        }
        if (bonus == null) return;
        bonusCounter++;
        MeshRenderer renderer = MyApplication.getMainActivity().getGlView().renderer;
        // The spark registers itself before its constructor ends; the lock keeps the GL thread from
        // updating it half-built.
        synchronized (renderer.sceneRenderer.particleSystem.particles) {
            renderer.sceneRenderer.particleSystem.new SparkParticle(bonus);
        }
        renderer.sceneRenderer.butterflyLayer.addButterfly(bonus.position[0], bonus.position[1], bonus.position[2]);
    }

    public class Runner extends Movable {
        public volatile boolean goingRight;
        public int frames;
        int row;
        int stepTick;
        boolean falling;
        boolean splashed;
        float dx, dy;

        @Override
        public void update() {
            frames++;
            if (falling) {
                fall();
                return;
            }
            if (finished) return;
            if (stepTick == 0) leave();
            if (falling) return;
            stepTick++;
            float[] from = positions.get(row);
            float t = stepTick / (float) STEP_TICKS;
            x = from[0] + dx * t;
            y = from[1] + dy * t;
            z = from[2] + t;
            if (stepTick == STEP_TICKS) {
                stepTick = 0;
                row++;
                collectBonus(row);
                if (row == lastRow) onWin();
            }
        }

        /**
         * Takes the runner's direction off the current step; the road's next step must lie that
         * way.
         */
        private void leave() {
            float[] from = positions.get(row);
            float[] next = positions.get(row + 1);
            dx = goingRight ? 1 : 0;
            dy = goingRight ? 0 : 1;
            if (next[0] != from[0] + dx || next[1] != from[1] + dy) {
                falling = true;
                onGameOver();
            }
        }

        /**
         * Moves on off the road and drops until it meets the water, which ripples there once.
         */
        private void fall() {
            x += dx / STEP_TICKS;
            y += dy / STEP_TICKS;
            z -= FALL_SPEED;
            if (!splashed && z < MyApplication.getMainActivity().getGlView().renderer.sceneRenderer.backgroundLayer.waterLevel) {
                splashed = true;
                MyApplication.getMainActivity().getGlView().renderer.sceneRenderer.backgroundLayer.pushOffset(x, y);
            }
        }
    }

    public static class Bonus {
        public final float[] position;
        public final float[] color;

        public Bonus(float[] position, float[] color) {
            this.position = position;
            this.color = color;
        }
    }
}
