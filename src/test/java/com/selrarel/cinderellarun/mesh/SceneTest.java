/*
 * Tests the mesh and scene code two ways. Whole-app runs through AppHarness tick the game and draw
 * frames. Direct calls go to Mesh, MeshLoader, the scene's layers, the renderer's camera and FPS
 * counter, and its text helpers, using hand-built input whose expected numbers follow from the
 * scales given. Private lists and fields are reached by reflection. The helpers at the end build
 * mesh parts, write one-triangle frame tables into a SQLite database, set a square visible range,
 * and measure text with a Paint.
 */
package com.selrarel.cinderellarun.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.selrarel.cinderellarun.AppHarness;
import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.Track;
import com.selrarel.cinderellarun.math.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    @Test
    public void aLevelDrawsEveryLayerAndAPickupLeavesSparksAndAButterfly() throws Exception {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState").enterLevel();
        Track track = (Track) app.activity.getCurrentScene();
        SceneRenderer scene = app.renderer.sceneRenderer;
        Field field = SceneRenderer.ButterflyLayer.class.getDeclaredField("butterflies");
        field.setAccessible(true);
        boolean pickedUp = false;
        for (int i = 0; i < 600 && !track.finished; i++) {
            // A player steering with taps on the screen's halves.
            float z = track.gameField.z;
            // A whole z gives its own row as the one it leaves next, and a fractional z gives the
            // row after.
            int leaving = (int) Math.ceil(z);
            float[] from = track.positions.get(leaving), next = track.positions.get(leaving + 1);
            boolean right = next != null && next[0] > from[0];
            if (next != null && right != ((Track.Runner) track.gameField).goingRight) app.tap(right ? 0.8f : 0.2f, 0.5f);
            // The counter is read before the tick, so a rise marks a pickup during this tick and
            // frame. Only the first pickup is checked for sparks and butterflies.
            int bonuses = track.bonusCounter;
            app.ticks(1);
            app.frames(1);
            if (track.bonusCounter > bonuses && !pickedUp) {
                pickedUp = true;
                assertFalse(scene.particleSystem.particles.isEmpty());
                assertFalse(((List<?>) field.get(scene.butterflyLayer)).isEmpty());
            }
        }
        assertTrue(track.won);
        assertTrue(pickedUp);
        assertFalse(scene.backgroundLayer.nodes.isEmpty());
        for (int i = 0; i < 100 && !app.screen().equals("PlayState"); i++) {
            app.ticks(1); // the win countdown, then the next level is set up
            app.frames(1);
        }
        assertEquals("PlayState", app.screen());
        // assertNotEquals(message, "ERROR", tag) fails with the log message for any entry tagged
        // ERROR.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertNotEquals(item.msg, "ERROR", item.tag);
    }

    @Test
    public void aRoadRowIsSpawnedOnceAndRemovedBelowTheVisibleRange() throws Exception {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState").enterLevel();
        // The road layer and its nodes are private. Rows are kept in a SparseArray keyed by row
        // index.
        Field layer = SceneRenderer.class.getDeclaredField("roadLayer");
        layer.setAccessible(true);
        Object road = layer.get(app.renderer.sceneRenderer);
        Field nodes = road.getClass().getDeclaredField("roadNodes");
        nodes.setAccessible(true);
        SparseArray<?> rows = (SparseArray<?>) nodes.get(road);
        Object step = rows.get(1);
        assertNotNull(step);
        app.frames(1);
        // The same object after another frame means the row is not spawned again.
        assertSame(step, rows.get(1));
        // Jumping z to 60 puts row 1 below the visible range, so the next frame removes it.
        app.activity.getCurrentScene().gameField.z = 60;
        app.frames(1);
        assertNull(rows.get(1));
    }

    @Test
    public void meshesAreDeIndexedScaledAndPreparedOnce() {
        Mesh mesh = new Mesh();
        part(mesh, 0, 0, 0, 0, 600, 0, 0); // positions 0 and 1
        part(mesh, 0, 0, 600, 0); // position 2, in a second part
        part(mesh, 1, 0, 0, 5, 0, 0, 0); // a normal to make unit, and a zero one
        part(mesh, 2, 0, 0, 50, 100);
        mesh.containersScale = 600;
        mesh.textureScale = 100;
        Mesh.IndexBuffer triangle = mesh.new IndexBuffer();
        // Each index row holds three position indices, then three normal indices, then three uv
        // indices. Positions 0, 1, 2 over containersScale 600 give (0,0,0), (1,0,0) and (0,1,0).
        // Normals 0, 0, 1 give (0,0,5) made unit twice, and the zero normal stays zero. Uvs 0, 1,
        // 1 give (0,0) and (50,100)/100 = (.5,1) twice.
        triangle.val = new short[]{0, 1, 2, 0, 0, 1, 0, 1, 1};
        mesh.trianglesContainers.add(triangle);
        mesh.createArrays();
        assertEquals(3, mesh.vertexes);
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, mesh.vertices, 0);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 0}, mesh.normalVertices, 0);
        assertArrayEquals(new float[]{0, 0, .5f, 1, .5f, 1}, mesh.textureVertices, 0);

        MeshLoader loader = new MeshLoader();
        // Positions are doubled, normals flip sign, and uvs are multiplied by 4: (.5,1) becomes
        // (2,4). The buffers agree: index 3 holds the second vertex's x and v.
        loader.prepareMesh(mesh, 2, null, true, 4);
        loader.prepareMesh(mesh, 2, null, true, 4); // already prepared: no change
        // Unchanged after the second call; scaling again would have given 4 and 16.
        assertArrayEquals(new float[]{0, 0, 0, 2, 0, 0, 0, 2, 0}, mesh.vertices, 0);
        assertArrayEquals(new float[]{0, 0, -1, 0, 0, -1, 0, 0, 0}, mesh.normalVertices, 0);
        assertArrayEquals(new float[]{0, 0, 2, 4, 2, 4}, mesh.textureVertices, 0);
        assertEquals(2, mesh.mVertexCoords.get(3), 0);
        assertEquals(4, mesh.mTextureCoords.get(3), 0);
    }

    @Test
    public void dbFramesLoadUntilTheFirstEmptyOne() {
        File dir = new File(MyApplication.getAppContext().getApplicationInfo().dataDir, "databases");
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "test.db"), null);
        // Frames f1, f2 and f4 are complete, but f3 has an empty face table. Loading stops there,
        // so f4 never loads and only 2 meshes come back.
        frame(db, "f1", "insert into f1 values (10, 4)");
        frame(db, "f2", null); // no scale table: scales stay 1
        db.execSQL("create table f3_f (a, b, c, d, e, f, g, h, i)"); // empty: the last frame
        frame(db, "f4", null);
        MeshLoader loader = new MeshLoader();
        // A name without tables gives null.
        assertNull(loader.loadMesh(db, "missing"));
        db.close();
        loader.loadedDatabases.add("test.db"); // no asset to copy
        MeshRequest request = new MeshRequest(loader, .5f, "test.db", "f", 1);
        loader.loadRequest(request);
        assertTrue(request.loaded);
        assertEquals(2, request.meshes.size());
        // f1 positions are divided by containersScale 10 and multiplied by the request's .5, so 20
        // becomes 1. Uvs are divided by textureScale 4 only, so (4,8) becomes (1,2). The normal
        // (0,0,3) is made unit and is not negated.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, request.meshes.get(0).vertices, 0);
        assertArrayEquals(new float[]{0, 0, 1, 2, 1, 2}, request.meshes.get(0).textureVertices, 0);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1}, request.meshes.get(0).normalVertices, 0);
        // f2 has no scale table, so its scales stay 1 and 20 × .5 gives 10.
        assertArrayEquals(new float[]{0, 0, 0, 10, 0, 0, 0, 10, 0}, request.meshes.get(1).vertices, 0);
    }

    @Test
    public void waterTilesGrowWhenManyAreVisibleAndShrinkBackWhenFew() throws Exception {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState");
        SceneRenderer scene = app.renderer.sceneRenderer;
        SceneRenderer.BackgroundLayer water = scene.new BackgroundLayer(1); // tiles of 8
        scene.waterProgram.activate();
        DisplayConfig.MeshMaterial material = app.renderer.button0Background;
        view(scene, 80);
        water.drawBackground(material); // 11 x 11 tiles: size 24
        assertEquals(121, water.nodes.size());
        // textureScale follows the tile size over the starting 8: 24 / 8 = 3.
        assertEquals(3, water.tileMesh.textureScale, 0);
        water.drawBackground(material); // 4 x 4 tiles: size holds
        assertEquals(16, water.nodes.size());
        assertEquals(3, water.tileMesh.textureScale, 0);
        // Every tile shares the one tile mesh.
        for (MeshBase node : water.nodes) assertSame(water.tileMesh, node.model);
        view(scene, 0);
        water.drawBackground(material); // one tile: back to 8
        water.drawBackground(material); // but never below the start
        assertEquals(1, water.nodes.size());
        assertEquals(1, water.tileMesh.textureScale, 0);
    }

    @Test
    public void cameraUpIsPerpendicularAndRaysMeetThePlane() throws Exception {
        AppHarness app = new AppHarness(720, 1280).frameUntil("PlayState").enterLevel();
        app.ticks(20);
        app.frames(20);
        MeshRenderer r = app.renderer;
        Vector3 look = r.lookDirection, up = r.cameraUp;
        // The up vector must be perpendicular to the look direction and of unit length.
        assertEquals(0, dot(up, look), 1e-5);
        assertEquals(1, dot(up, up), 1e-5);
        // The ray at screen (0, 0) is the centre ray; its part along the look direction is 1.
        Vector3 centre = r.getRayDirection(0, 0);
        assertEquals(1, dot(centre, look), 1e-6);
        // A corner ray reaches the frustum's edges: .5·scale to the right (look × up) and up per
        // unit along look.
        Vector3 ray = r.getRayDirection(.5f, .5f);
        float along = dot(ray, look);
        assertEquals(.5f * r.scaleY, dot(ray, up) / along, 1e-4);
        assertEquals(.5f * r.scaleX, dot(ray, look.cross(up)) / along, 1e-4);
        // Meets the plane z = -2. The point minus the camera position must be parallel to the ray,
        // so their cross product, relative to the point's squared length, is near 0.
        Vector3 point = r.getPointOnPlane(ray, -2);
        assertEquals(-2, point.getZ(), 0);
        point.subtract(r.cameraPosition);
        Vector3 off = point.cross(ray);
        assertEquals(0, dot(off, off) / dot(point, point), 1e-8);
    }

    @Test
    public void qualityFollowsTheFrameRate() throws Exception {
        MeshRenderer.FpsCounter counter = new MeshRenderer().new FpsCounter();
        MeshRenderer.frameCount = 1; // away from the frame 400 and 21000 branches
        Field fps = MeshRenderer.FpsCounter.class.getDeclaredField("currentFps");
        fps.setAccessible(true);
        // fps, then the quality after one update, from 0.1
        float[][] steps = {{40, .103f}, {31, .103f}, {28, .103f}, {27, .1f}, {9, 0}, {20, 0}, {60, .003f}};
        for (float[] step : steps) {
            // currentFps is private and is set by reflection.
            fps.setInt(counter, (int) step[0]);
            counter.reset(); // too few frames for a new reading
            counter.update();
            assertEquals("at " + step[0] + " fps", step[1], counter.quality, 1e-6);
        }
        // .999 + .003 would pass 1, but the quality ends at exactly 1.
        counter.quality = .999f;
        counter.update();
        assertEquals(1, counter.quality, 0);
    }

    @Test
    public void textIsFittedToTheHeightAndMeasuredAcrossLines() {
        String[] lines = {"Level 1", "1. Player  5"};
        Rect[] bounds = new Rect[2];
        // The returned size fits the 32 px height and lies within 2 of the largest size that fits.
        int size = MeshRenderer.fitTextSize(lines, 32, bounds);
        assertTrue(height(lines, size) <= 32); // fits
        assertTrue(height(lines, size + 2) >= 32); // and is near the largest that does
        assertTrue(bounds[0].height() > 0 && bounds[1].height() > 0);
        // A zero height gives size 0, and a single empty line gives 1.
        assertEquals(0, MeshRenderer.fitTextSize(lines, 0, bounds));
        assertEquals(1, MeshRenderer.fitTextSize(new String[]{""}, 32, new Rect[1]));
        float two = MeshRenderer.measureTextAspect("WW", 64);
        // Twice the characters give about twice the aspect, and splitting them into two lines
        // halves it.
        assertEquals(2, MeshRenderer.measureTextAspect("WWWW", 64) / two, .2);
        assertEquals(.5, MeshRenderer.measureTextAspect("WW\nWW", 64) / two, .1);
    }

    private static void part(Mesh mesh, int type, int... values) {
        // Values are cast to short, so each must fit in a short.
        Mesh.MeshPart part = mesh.new MeshPart();
        part.type = type;
        part.val = new short[values.length];
        for (int i = 0; i < values.length; i++) part.val[i] = (short) values[i];
        mesh.containers.add(part);
    }

    /** One triangle: positions 0, 20 on x and 20 on y; normal (0, 0, 3); uvs (0, 0) and (4, 8). */
    private static void frame(SQLiteDatabase db, String name, String scale) {
        db.execSQL("create table " + name + "_f (a, b, c, d, e, f, g, h, i)");
        db.execSQL("insert into " + name + "_f values (0, 1, 2, 0, 0, 0, 0, 1, 1)");
        db.execSQL("create table " + name + "_v (x, y, z)");
        db.execSQL("insert into " + name + "_v values (0, 0, 0), (20, 0, 0), (0, 20, 0)");
        db.execSQL("create table " + name + "_n (x, y, z)");
        db.execSQL("insert into " + name + "_n values (0, 0, 3)");
        db.execSQL("create table " + name + "_t (u, v)");
        db.execSQL("insert into " + name + "_t values (0, 0), (4, 8)");
        if (scale != null) {
            // The scale table is named after the frame itself, with the columns containersScale
            // and textureScale.
            db.execSQL("create table " + name + " (containersScale, textureScale)");
            db.execSQL(scale);
        }
    }

    private static void view(SceneRenderer scene, float size) {
        // Sets a square visible range from 0 to size on both axes.
        scene.minX = scene.minY = 0;
        scene.maxX = scene.maxY = size;
    }

    private static float dot(Vector3 a, Vector3 b) {
        return a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ();
    }

    /**
     * Adds up each line's bound height at this size in the sans-serif typeface.
     */
    private static int height(String[] lines, int size) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(size);
        int h = 0;
        Rect bounds = new Rect();
        for (String line : lines) {
            paint.getTextBounds(line, 0, line.length(), bounds);
            h += bounds.height();
        }
        return h;
    }
}
