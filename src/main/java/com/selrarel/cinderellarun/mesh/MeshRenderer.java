/*
 * Drives the GL surface for the game. onSurfaceCreated sets the clear colour, depth test, blending
 * and two programs; onSurfaceChanged sizes the viewport, picks a font size and builds a frustum
 * and a fixed camera. onDrawFrame clears, creates the controller and scene renderer on first use,
 * steps mesh loading, draws the scene, then runs the HUD with depth testing off. Camera and
 * projection matrices live in static ShaderPrograms fields, which updateCamera combines. Static
 * helpers size and rasterize shadowed text into bitmaps, and FpsCounter tunes a quality value from
 * frame rate and can swap in simpler shaders at frame 400.
 */
package com.selrarel.cinderellarun.mesh;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.selrarel.cinderellarun.AdSettings;
import com.selrarel.cinderellarun.GameTouchControl;
import com.selrarel.cinderellarun.MainActivity;
import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.math.Vector3;
import com.selrarel.cinderellarun.scene.GameController;
import com.selrarel.cinderellarun.util.BitmapUtil;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MeshRenderer implements GLSurfaceView.Renderer {
    public static final Vector3 axisX = new Vector3(1f, 0f, 0f);
    public static final Vector3 axisY = new Vector3(0f, 1f, 0f);
    public static final Vector3 axisZ = new Vector3(0f, 0f, 1f);
    /**
     * Incremented once per onDrawFrame; FpsCounter uses it for its periodic event and its one-time
     * shader check at frame 400.
     */
    public static int frameCount = 0;
    private static BlurMaskFilter shadowBlur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
    public final float farPlane = 400;
    /**
     * Recorded on the first onDrawFrame call, so it stays null until a frame has been drawn.
     */
    public Thread renderThread;
    public GameTouchControl touchControl;
    public volatile int surfaceWidth;
    public volatile int surfaceHeight;
    /**
     * scaleX and scaleY are width and height divided by their mean, set in onSurfaceChanged; they
     * size the frustum's near rectangle and are reused by getRayDirection.
     */
    public float scaleX;
    public float scaleY;
    /**
     * Surface width divided by height, so above 1 in landscape.
     */
    public float aspect;
    public SceneRenderer sceneRenderer;
    public Vector3 cameraPosition = new Vector3(0, -1, 3);
    public Vector3 cameraUp = new Vector3(0f, 0f, 1f);
    public Vector3 lookDirection = new Vector3(0f, 1f, 0f);
    public GameController hudRenderer;
    public final DisplayConfig textures = new DisplayConfig();
    public final MeshLoader meshLoader = new MeshLoader();
    public final MeshRequest planeModel = new MeshRequest(meshLoader, 1.0f, "standart_figures", "plane_1x1", -1);
    public final DisplayConfig.MeshMaterial button0Background = textures.new DrawableMaterial(R.drawable.button_0_fon);
    public final DisplayConfig.MeshMaterial button0Decor = textures.new DrawableMaterial(R.drawable.button_0_decor);
    public final DisplayConfig.MeshMaterial button1Background = textures.new DrawableMaterial(R.drawable.button_1_fon);
    public final DisplayConfig.MeshMaterial button1Decor = textures.new DrawableMaterial(R.drawable.button_1_decor);
    public int fontSize = 32;
    ShaderPrograms.TexturedProgram hudProgram;
    ShaderPrograms.TexturedTrackedProgram effects;
    public static FpsCounter fpsCounter;
    private final float sceneScale = 0.5f;
    private final float nearPlane = 1f;
    private final boolean debugEnabled = false;
    private final boolean soundEnabled = false;
    private Vector3 lightDirection = new Vector3(1f, 0f, 0f);

    public static float measureTextAspect(String text, int fontSize) {
        Paint paint = new Paint();
        String[] lines = text.split("\n");
        Rect[] lineBounds = new Rect[lines.length];
        paint.setTextSize(fitTextSize(lines, fontSize, lineBounds));
        paint.setAntiAlias(false);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);

        int lineHeight = 0;
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            lineHeight += lineBounds[i].height();
            textWidth = Math.max(textWidth, lineBounds[i].width());
        }

        return textWidth * 1.f / lineHeight;
    }

    // Grows the text size until the summed line heights reach targetHeight.
    public static int fitTextSize(String[] lines, float targetHeight, Rect lineBounds[]) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.SANS_SERIF);
        int h = 0;
        int tsize = 1;
        while (h < targetHeight) {
            tsize = tsize + 1;
            // Past size 1000 the search gives up and returns 1, which also ends the loop when the
            // lines never gain any height.
            if (tsize > 1000) {
                return 1;
            }
            // The paint is measured at tsize + 1 while tsize - 1 is returned, so the result is two
            // below the first measured size whose lines reached targetHeight.
            paint.setTextSize(tsize + 1);

            h = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                Rect bounds = new Rect();
                int count = line.length();
                paint.getTextBounds(line, 0, count, bounds);
                // The bounds from the last measured size stay in lineBounds, and callers use them
                // for layout.
                lineBounds[i] = bounds;

                h += bounds.height();
            }

        }
        return tsize - 1;
    }

    /**
     * Rasterizes possibly multi-line text into a bitmap aspectMult·fontSize wide and fontSize
     * tall, with each line centred horizontally and the block centred vertically. When width is
     * null the size is fitted to fontSize; otherwise width is split evenly over the lines. Returns
     * null when the bitmap cannot be created.
     */
    public static Bitmap renderText(String textSource, int fontSize, int textColor, Integer width, int aspectMult, Bitmap.Config bitmapConfig) {
        Paint paint = new Paint();
        String[] lines = textSource.split("\n");
        Rect[] lineBounds = new Rect[lines.length];
        int tsize;
        if (width == null) {
            tsize = fitTextSize(lines, fontSize, lineBounds);
        } else {
            // Integer division, e.g. width 60 over 3 lines gives a size of 20.
            tsize = width / lines.length;
            paint.setTextSize(tsize);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                Rect bounds = new Rect();
                int count = line.length();
                paint.getTextBounds(line, 0, count, bounds);
                lineBounds[i] = bounds;
            }
        }

        paint.setTextSize(tsize);
        paint.setAntiAlias(false);
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(textColor);

        int lineHeight = 0;
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            lineHeight += lineBounds[i].height();
            textWidth = Math.max(textWidth, lineBounds[i].width());
        }

        // The canvas size comes from fontSize and aspectMult alone, so any measured text wider
        // than that falls outside the bitmap and is not drawn.
        int w = aspectMult * fontSize;
        int h = fontSize;
        Bitmap image = BitmapUtil.createBitmap(w, h, bitmapConfig);
        if (image == null) {
            return null;
        }

        Canvas canvas = new Canvas(image);

        // Starting y that centres the block, e.g. h 64 with lines summing to 40 starts at 12.
        int y = h / 2 - lineHeight / 2;

        // The shadow shifts right and down by 3% of the height, truncated: 0 px for h 32 and 1 px
        // for h 64.
        int shadowOfset = (int) (0.03f * h);

        // Each line is drawn twice: a blurred black shadow, then the text itself.
        for (int i = 0; i < lines.length; i++) {
            paint.setColor(0xff000000);
            paint.setMaskFilter(shadowBlur);
            // Subtracting bounds.top, which is negative above the baseline, turns the line's top y
            // into the baseline y that drawText expects.
            canvas.drawText(lines[i], w / 2 + shadowOfset, y - lineBounds[i].top + shadowOfset, paint);
            paint.setColor(textColor);
            paint.setMaskFilter(null);
            canvas.drawText(lines[i], w / 2, y - lineBounds[i].top, paint);
            y += lineBounds[i].height();
        }

        return image;
    }

    /**
     * Builds a world-space unit ray from the camera through a screen point. It takes the look
     * direction scaled to the near plane, adds the right vector (look × up) scaled by x·scaleX,
     * and adds the up vector scaled by y·scaleY. Because the frustum spans ±0.5·scale at
     * nearPlane, x and y from -0.5 to 0.5 reach the screen edges.
     */
    public Vector3 getRayDirection(float x, float y) {
        Vector3 result = new Vector3(lookDirection);
        result.scale(nearPlane);
        Vector3 vy = new Vector3(cameraUp);
        vy.scale(y * 2.0f * 0.5f * scaleY);
        Vector3 vx = result.cross(cameraUp);
        vx.normalize();
        vx.scale(x * 2.0f * 0.5f * scaleX);
        result.add(vx);
        result.add(vy);
        result.normalize();
        return result;
    }

    /**
     * Intersects a ray from the camera with the horizontal plane z = zPlane by scaling the
     * direction until its z drop equals the camera's height above the plane. For example, a camera
     * at z 5 with direction z -0.5 and plane 0 gives a factor of 10. A direction pointing away
     * from the plane gives a point behind the camera.
     */
    public Vector3 getPointOnPlane(Vector3 directionVector, float zPlane) {

        Vector3 targetVector = new Vector3(directionVector);
        targetVector.scale((cameraPosition.getZ() - zPlane) / (-targetVector.getZ()));
        return new Vector3(cameraPosition.getX() + targetVector.getX(), cameraPosition.getY() + targetVector.getY(), zPlane);
    }


    /**
     * Writes projection × view into ShaderProgram.cameraMatrix, so projectionMatrix must already
     * hold the frustum set in onSurfaceChanged.
     */
    void updateCamera() {
        // The look-at target lies one lookDirection step from the camera.
        float[] center = new float[]{
                cameraPosition.getX() + lookDirection.getX(),
                cameraPosition.getY() + lookDirection.getY(),
                cameraPosition.getZ() + lookDirection.getZ(),

        };
        Matrix.setLookAtM(ShaderPrograms.ShaderProgram.viewMatrix, 0, //
                cameraPosition.getX(), cameraPosition.getY(), cameraPosition.getZ(), //
                center[0], center[1], center[2], //
                cameraUp.getX(), cameraUp.getY(), cameraUp.getZ());
        Matrix.multiplyMM(ShaderPrograms.ShaderProgram.cameraMatrix, 0, ShaderPrograms.ShaderProgram.projectionMatrix, 0, ShaderPrograms.ShaderProgram.viewMatrix, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (renderThread == null) {
            renderThread = Thread.currentThread();
        }
        try {


            ShaderPrograms.currentProgram = null;
            frameCount++;
            // Clear the rendering surface.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // The controller and scene renderer are built here on the GL thread at the first
            // frame, not in the constructor.
            if (hudRenderer == null) {
                hudRenderer = new GameController(this);
            }
            if (sceneRenderer == null) {
                sceneRenderer = new SceneRenderer(this);
            }
            // FPS is sampled only while no meshes are queued, so loading frames are not counted;
            // any error here, including a null fpsCounter, is swallowed.
            try {
                if (meshLoader.isIdle()) {
                    fpsCounter.update();
                    if (frameCount % 100 == 0) {
                        Log.i("FPS", fpsCounter.getFps() + "  fps. avg.   quality=" + fpsCounter.quality);
                    }

                }
            } catch (Throwable ignored) {
            }

            if (!meshLoader.isIdle()) {
                meshLoader.processQueue();
            }
            // A scene error is reported, and the HUD pass below still runs for this frame.
            try {
                sceneRenderer.drawScene();
            } catch (Throwable e) {
                MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(e, "gameRenderer.draw()");
            }

            ShaderPrograms.setIdentity(ShaderPrograms.viewProjectionMatrix);


            // Depth testing is off so HUD elements draw over the scene in call order; it is
            // re-enabled for the next frame's scene.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // The HUD pass, including event handling, is skipped until the plane model reports
            // loaded.
            if (MyApplication.getMainActivity().getGlView().renderer.planeModel.loaded) {
                hudProgram.activate();
                // Input queued by the touch listener is handled here, on the GL thread.
                hudRenderer.processEvents();
                hudRenderer.switchState();
                hudProgram.disableAttribs();
            }
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        } catch (Throwable e) {
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        Log.d("GLES", "onSurfaceChanged width" + width + "   height" + height);
        surfaceWidth = MyApplication.getMainActivity().getGlView().viewWidth = width;
        surfaceHeight = MyApplication.getMainActivity().getGlView().viewHeight = height;
        aspect = width * 1f / height;
        if (MainActivity.getAdSettings() == null) {
            MainActivity.setAdSettings(new AdSettings());
        }
        // Largest power of two from 8 to 128 not above a twelfth of the shorter side.
        int min = Math.min(width, height) / 12;
        int fontS = 1;
        // For example, a 720 px short side gives min 60, so 8, 16 and 32 pass and 64 stops the
        // loop, giving fontSize 32. A short side under 96 px leaves fontSize at 1.
        for (int i = 3; i < 8; i++) {
            if (min < (int) Math.round(Math.pow(2, i))) {
                break;
            }
            fontS = (int) Math.round(Math.pow(2, i));
        }
        fontSize = fontS;
        Log.d("TMP", "fontSize = " + fontSize);

        GLES20.glViewport(0, 0, width, height);

        final float zoom = 1.0f;
        // Dividing by the mean of width and height keeps the frustum's aspect equal to the
        // surface's, e.g. 1920×1080 gives wh 1500, scaleX 1.28 and scaleY 0.72.
        int wh = (width + height) / 2;
        scaleX = width * 1.0f / wh;
        scaleY = height * 1.0f / wh;
        final float left = -0.5f * scaleX * zoom;
        final float right = 0.5f * scaleX * zoom;
        final float bottom = -0.5f * scaleY * zoom;
        final float top = 0.5f * scaleY * zoom;

        // The projection must be set before updateCamera below, which multiplies it into
        // cameraMatrix.
        Matrix.frustumM(ShaderPrograms.ShaderProgram.projectionMatrix, 0, left, right, bottom, top, nearPlane, farPlane);
        // Each size change resets the camera to 5 units above the origin, looking along +Y with +Z
        // up, and discards earlier camera state.
        cameraPosition.set(0.f, 0, 5);
        lookDirection = new Vector3(axisY);
        cameraUp = new Vector3(axisZ);
        updateCamera();
        if (hudRenderer != null) {
            hudRenderer.update();
        }
        // A size change while a level is played pauses it.
        if (hudRenderer != null && hudRenderer.currentState == hudRenderer.playScreen) {
            hudRenderer.setPendingState(hudRenderer.pauseScreen);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("GLES", "onSurfaceCreated.");
        fpsCounter = new FpsCounter();
        GLES20.glClearColor(0.0f, 0.37890625f, 0.5859375f, 0.0f);

        // Enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Source colour is weighted by its alpha and blended over the existing colour by one minus
        // that alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        // Created here on the GL thread; onSurfaceCreated runs again whenever the EGL context is
        // recreated, which loses the old programs.
        hudProgram = new ShaderPrograms.TexturedProgram();
        effects = new ShaderPrograms.TexturedTrackedProgram();
    }

    /**
     * Estimates fps from the timestamps of successive update calls and nudges quality, kept
     * between 0 and 1, toward holding 28 to 31 fps.
     */
    public class FpsCounter {
        private final int sampleCount = 5;
        private final LinkedList<Long> frameTimes = new LinkedList<Long>();
        private final float smoothing = 0.003f;
        public float quality = 0.1f;
        private final int minFps = 28;
        private final int maxFps = 31;
        private int currentFps = -1;

        // Returns the average fps over the last samples once enough frames are collected, else -1.
        private int computeFps() {
            synchronized (frameTimes) {
                frameTimes.add(System.currentTimeMillis());
                if (frameTimes.size() > sampleCount) {
                    frameTimes.removeFirst();
                    // Mean interval over the batch. Six timestamps arrive, the oldest is dropped,
                    // and five remain with four gaps; first and last 80 ms apart give 20 ms and 50
                    // fps. The list is then cleared, so each estimate uses a fresh batch of
                    // frames.
                    int t = (int) Math.abs((frameTimes.getFirst() - frameTimes.getLast()) / (frameTimes.size() - 1));
                    if (0 >= t) {
                        // Intervals under 1 ms are clamped to 1, which caps the estimate at 1000
                        // and avoids dividing by zero.
                        t = 1;
                    }
                    int fps = 1000 / t;
                    frameTimes.clear();
                    return fps;
                }
                return -1;
            }
        }

        public void reset() {
            synchronized (frameTimes) {
                frameTimes.clear();
            }
        }

        /**
         * Keeps the last valid estimate between batches and does nothing until the first estimate
         * exists.
         */
        void update() {
            int fps = computeFps();
            if (fps > 0) {
                currentFps = fps;
            }
            if (currentFps < 0) {
                return;
            }
            if (frameCount % 21000 == 0) {
                // The version falls back to -1 if the package info lookup fails.
                String ms = "-1";
                try {
                    ms = MyApplication.getAppContext().getPackageManager().getPackageInfo(MyApplication.getAppContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                MyApplication.getMainActivity().getCrashReporter().logEvent("version:" + ms + "  FPS", currentFps + "fps");
            }
            // Runs only when update is called on exactly frame 400, i.e. the loader is idle then.
            // If quality is still not above its starting 0.1, the water and spotlight programs are
            // deleted and rebuilt from simpler shader sources.
            if (frameCount == 400) {
                if (quality > 0.1f) {
                    Log.d("RSC", "can use if in fragmentShader!!!");
                    MyApplication.getMainActivity().getCrashReporter().logEvent("RSP", "can use if in fragmentShader");
                } else {
                    // Low quality: replace the water and spotlight programs with simpler shaders.
                    GLES20.glDeleteProgram(sceneRenderer.waterProgram.programId);
                    sceneRenderer.waterProgram = new ShaderPrograms.WaterProgram(
                            ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_textured_water),
                            ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_textured_water));
                    GLES20.glDeleteProgram(sceneRenderer.spotLightProgram.programId);
                    sceneRenderer.spotLightProgram = new ShaderPrograms.SpotLightProgram(
                            ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_textured_amblight_2spotlight),
                            ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_textured_amblight_0spotlight));
                    Log.d("RSC", "cant use if in fragmentShader!!!");
                    MyApplication.getMainActivity().getCrashReporter().logEvent("RSP", "cant use if in fragmentShader");
                }
            }

            // Quality holds between 28 and 31 fps; outside that band it moves by 0.003 per update,
            // clamped to 0..1.
            if (currentFps < minFps) {
                quality = Math.max(0, quality - smoothing);

            } else if (currentFps > maxFps) {
                quality = Math.min(1, quality + smoothing);
            }
            // Below 10 fps an extra 0.1 is taken off, on top of the 0.003 step.
            if (currentFps < 10) {
                quality = Math.max(0, quality - 0.1f);

            }

        }

        public int getFps() {
            return currentFps;
        }
    }
}
