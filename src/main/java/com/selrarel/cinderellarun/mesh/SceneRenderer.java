/*
 * Builds and draws each frame of a 3D scene on OpenGL ES 2.0: a tiled animated water plane, a road
 * of per-row step meshes, spinning bonus cubes, a castle at row 0, a dress and figure mesh pair at
 * the runner's position, butterflies and particles. drawScene is the per-frame entry. It copies
 * the position from the current Track and orbits the camera around it. It then keeps a window of
 * integer rows from 10 above posZ down to visibleRange below it, spawning nodes for rows entering
 * the window and removing them for rows leaving it. Bonuses register point lights in
 * lightsByIndex, and each row stores its two nearest lights in spotLightsByIndex, which road,
 * bonus and figure nodes then use. Failures in most steps are reported to the crash reporter and
 * the frame carries on.
 */
package com.selrarel.cinderellarun.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.Track;
import com.selrarel.cinderellarun.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class SceneRenderer {

    private MeshRenderer meshRenderer;
    public ShaderPrograms.WaterProgram waterProgram;
    public ShaderPrograms.SpotLightProgram spotLightProgram;
    public ParticleSystem particleSystem;


    /**
     * Ground-plane bounding box of the current view, written by updateTiles and read by
     * drawBackground to choose which water tiles to place.
     */
    float minX = 0.0f, maxX = 0.0f, minY = 0.0f, maxY = 0.0f;

    /**
     * Position copied from level.gameField at the start of each drawScene; static, so every
     * instance shares one copy.
     */
    private static float posX;
    private static float posY;
    private static float posZ;

    /**
     * Orbit distance limits blended by smoothing, and the orbit angle in radians that updateCamera
     * advances or eases back toward 0.
     */
    private float minDistance = 5f, maxDistance = 10f, heading;



    /**
     * Each GPU setup step is guarded on its own, so one failure is logged without skipping the
     * rest; a constructor that throws leaves its field null. The spotlight program is activated
     * here as the starting program.
     */
    SceneRenderer(MeshRenderer meshRenderer) {
        this.meshRenderer = meshRenderer;
        // World Z is the initial up vector; updateCamera re-orthogonalises it every frame.
        meshRenderer.cameraUp = MeshRenderer.axisZ;
        try {
            waterProgram = new ShaderPrograms.WaterProgram();
        }catch (Throwable e) {
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }
        try {
            spotLightProgram = new ShaderPrograms.SpotLightProgram();
        }catch (Throwable e) {
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }

        try {
            spotLightProgram.activate();
        }catch (Throwable e) {
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }

        try {
            particleSystem = new ParticleSystem(meshRenderer);
        }catch (Throwable e) {
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }

        // With quality 0, drawScene computes a visibleRange of 20 rows.
        MeshRenderer.fpsCounter.quality = 0f;
        horizonLayer = new HorizonLayer();


        backgroundLayer = new BackgroundLayer(1);

        // These tweaks run after the layer is built, so fields derived from the initial tileSize
        // of 8 are only scaled: tileHalfStep goes from 0.8 to 4 and tileHalf from 4 to 8, while
        // rippleScale stays 80.
        backgroundLayer.tileSize = 100;
        backgroundLayer.tileHalfStep *= 5f;
        backgroundLayer.tileHalf *= 2f;




    }

    public GirlLayer girlLayer;
    public BackgroundLayer backgroundLayer;
    public ButterflyLayer butterflyLayer;
    private HorizonLayer horizonLayer;
    /**
     * Eight materials cycled by level.frameIndex for the water plane; created lazily in drawScene.
     */
    private DisplayConfig.DrawableMaterial[] waterTextures;

    private float visibleRange;
    /**
     * Blend between minDistance and maxDistance for the orbit radius: 0.5 gives 7.5 before the
     * position terms are added.
     */
    public float smoothing = .5f;
    /**
     * Fraction of visibleRange over which far rows fade in; with visibleRange 20 the fade spans 4
     * rows.
     */
    private float fadeRatio = .2f;

    /**
     * Row index to bonus light entry {x, y, z, 3, r, g, b, 1}; element 2 tracks the bonus height,
     * and element 3 is zeroed once the bonus is gone.
     */
    private SparseArray<float[]> lightsByIndex = new SparseArray<>();
    /**
     * Row index to the two entries from lightsByIndex nearest that row, either slot possibly null;
     * handed to the nodes drawn on that row.
     */
    private SparseArray<float[][]> spotLightsByIndex = new SparseArray<>();
    private ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Inclusive row window spawned on the previous frame; 0 and -1 mean empty, so the first frame
     * spawns every row.
     */
    private int firstVisible = 0, lastVisible = -1;
    Track level;
    private RoadLayer roadLayer;
    private BonusLayer bonusLayer;
    private CastleLayer castleLayer;

    /**
     * Shared comparator; nearestNodes sets its target row before each sort.
     */
    private DistanceComparator distanceComparator = new DistanceComparator();
    /**
     * Ground points under the four view corners, filled by updateTiles.
     */
    Vector3[] corners = new Vector3[4];

    /**
     * Height of a bonus, bobbing slowly over time.
     */
    static float bobOffset(Track.Bonus b) {
        // t % 3600 ms maps to 0 to 359 degrees, so one bob lasts 3.6 s, and each unit of Y shifts
        // the phase by 30 degrees. Example: t % 3600 = 900 and Y = 0 give 90 degrees, so the
        // height is z + 3.3; the height swings 0.3 either way around z + 3.
        return b.position[2] + 3 + (float) Math.sin(Math.toRadians(((int) (System.currentTimeMillis() % 3600 + b.position[1] * 300) / 10) % 360)) * .3f;
    }

    /**
     * Finds the part of the plane z = currentPosZ that the camera sees. Rebuilds cameraUp
     * perpendicular to the look direction and world Z, casts rays through the four screen corners,
     * and intersects each downward ray with the plane. A ray that is level or points up is taken
     * 400 units out from the camera instead, which bounds the box toward the horizon.
     */
    private void updateTiles(float currentPosZ) {
        //calculate position & dimensions
        Vector3[] cn = new Vector3[4];
        meshRenderer.lookDirection.normalize();

        Vector3 right = meshRenderer.lookDirection.cross(MeshRenderer.axisZ);
        meshRenderer.cameraUp = right.cross(meshRenderer.lookDirection);

        meshRenderer.cameraUp.normalize();
        cn[0] = meshRenderer.getRayDirection(-.5f, .5f);
        cn[1] = meshRenderer.getRayDirection(-.5f, -.5f);
        cn[2] = meshRenderer.getRayDirection(.5f, .5f);
        cn[3] = meshRenderer.getRayDirection(.5f, -.5f);

        for (int i = 0; i < 4; i++) {

            if (cn[i].getZ() < 0) {
                corners[i] = meshRenderer.getPointOnPlane(cn[i], currentPosZ);
            } else {
                corners[i] = new Vector3(cn[i]);
                corners[i].scale(400f);


                corners[i].add(new Vector3(meshRenderer.cameraPosition));

            }
        }
        // Seeds the box from the first non-null corner so the min/max scan starts from a real
        // point.
        for (int i = 0; i < 4; i++) {
            if (corners[i] != null) {
                minX = maxX = corners[i].getX();
                minY = maxY = corners[i].getY();
                break;
            }
        }
        for (Vector3 vector : corners) {
            if (vector.getX() > maxX) maxX = vector.getX();
            if (vector.getX() < minX) minX = vector.getX();
            if (vector.getY() > maxY) maxY = vector.getY();
            if (vector.getY() < minY) minY = vector.getY();
        }

    }

    /**
     * Places the shared ambient light at a fixed offset from the position: 3 less in X, 5 more in
     * Y and Z.
     */
    private void setLightPosition(float x, float y, float z) {
        ShaderPrograms.ambientLight[0] = x - 3;
        ShaderPrograms.ambientLight[1] = y + 5;
        ShaderPrograms.ambientLight[2] = z + 5;
    }

    /**
     * Collects light entries from rows index-5 to index+5 (at most 11), sorts them by how far
     * element 2 lies from index, and returns the closest two. Missing slots stay null: one entry
     * gives [entry, null] and none gives [null, null]. Only entries already spawned are seen.
     */
    private float[][] nearestNodes(int index) {
        ArrayList<float[]> nodes = new ArrayList<>();
        for (int i = -5; i <= 5; i++) {
            if (lightsByIndex.get(index + i) != null)
                nodes.add(lightsByIndex.get(index + i));
        }
        distanceComparator.targetRow = index;
        Collections.sort(nodes, distanceComparator);
        float[][] nearest=new float[2][];
        for (int i = 0; i < 2; i++) {
            if(i>=nodes.size()) break;
            if(i==0){
                nearest[0]=nodes.get(0);
            }else {
                nearest[1]=nodes.get(1);
            }
        }
        return nearest;
    }


    /**
     * Orbits the camera around (posX, camLookAtZ, posZ). Outside the play and background states
     * the heading grows by 0.01 rad per frame and wraps past pi into the negative range; for
     * example, 3.145 becomes about -3.138.
     */
    private void updateCamera(float camLookAtZ) {

        if( meshRenderer.hudRenderer.currentState != meshRenderer.hudRenderer.playScreen &&  meshRenderer.hudRenderer.currentState != meshRenderer.hudRenderer.backgroundState) {
            heading += .01;
            if (heading > Math.PI) heading = -(float) (2 * Math.PI - heading);
        }else{
            // While playing or finished, the orbit eases back toward 0, keeping 80% of the angle each
            // frame.
            heading*=.8f;
        }

        // Orbit radius is 5 + 5 * smoothing plus twice the positive parts of posX and camLookAtZ.
        // With smoothing 0.5, posX 1 and camLookAtZ 2 it is 7.5 + 6 = 13.5.
        float dr = minDistance + (maxDistance - minDistance) * smoothing + (Math.max(0, posX) + Math.max(0, camLookAtZ)) * 2;
        // The -pi/4 offset puts the camera at heading 0 at -0.707 * dr on both X and Y from the
        // target. Its height is 1.5 * dr above max(0, posZ).
        meshRenderer.cameraPosition.setX((float) (posX + dr * Math.sin(heading - Math.PI / 4)));
        meshRenderer.cameraPosition.setY((float) (camLookAtZ - dr * Math.cos(heading - Math.PI / 4)));

        meshRenderer.cameraPosition.setZ(Math.max(0, posZ) + dr * 1.5f);

        meshRenderer.lookDirection.setX(posX - meshRenderer.cameraPosition.getX());
        meshRenderer.lookDirection.setY(camLookAtZ - meshRenderer.cameraPosition.getY());
        meshRenderer.lookDirection.setZ(posZ - meshRenderer.cameraPosition.getZ());
        meshRenderer.lookDirection.normalize();

        // Re-orthogonalises cameraUp against the new look direction before the renderer rebuilds
        // its view.
        Vector3 right = meshRenderer.lookDirection.cross(meshRenderer.cameraUp);
        meshRenderer.cameraUp = right.cross(meshRenderer.lookDirection);
        meshRenderer.updateCamera();
    }

    /**
     * Order matters: position and camera come first, then row removal and spawning and per-row
     * updates, then water. After that come the castle, layers, figure, HUD, butterflies and
     * particles, all drawn after the spotlight program is active again.
     */
    void drawScene() {

        // Layers are created on the first frame. RoadLayer and BonusLayer join the layers list in
        // that order, which is also their draw, remove and reset order.
        if(roadLayer==null) roadLayer=new RoadLayer();
        if(bonusLayer==null) bonusLayer=new BonusLayer();
        if(girlLayer==null) girlLayer = new GirlLayer();
        if(castleLayer==null) castleLayer=new CastleLayer();
        if(waterTextures==null) {
            waterTextures =new DisplayConfig.DrawableMaterial[]{
                    meshRenderer.textures.new DrawableMaterial(R.drawable.water0),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.bg0),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.bg1),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.bg4),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.bg5),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.water2),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.water4),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.water5)};


            // Water textures are capped at the smaller surface dimension.
            int maxSize = Math.min(meshRenderer.surfaceWidth, meshRenderer.surfaceHeight);
            Log.d("TMP", "water maxSize=" + maxSize);
            for (DisplayConfig.DrawableMaterial t : waterTextures) {
                t.maxSize = maxSize;
            }
        }

        if (butterflyLayer==null) butterflyLayer=new ButterflyLayer();

        // A new scene resets every registered layer, which also clears both light maps through
        // BonusLayer. It drops the castle node and empties the window so all rows respawn.
        if(level!=MyApplication.getMainActivity().getCurrentScene()){
            level=(Track) MyApplication.getMainActivity().getCurrentScene();
             for(Layer layer:layers)  layer.reset();
            if(castleLayer!=null) castleLayer.castleNode =null;

            firstVisible=0;lastVisible=-1;
        }
        // Rows kept below posZ: quality 0 gives 20, and 0.5 gives 60.
        visibleRange = 20 + 80 * MeshRenderer.fpsCounter.quality;


        if(level!=null){
            posX=level.gameField.x;posY=level.gameField.y;posZ=level.gameField.z;
        }

        setLightPosition(posX, posY,posZ);
        updateCamera(posY);

        // The returned ids are discarded; only the calls themselves matter here.
        castleLayer.castleTexture.getTextureId();


        particleSystem.particleTexture.getTextureId();

        if(roadLayer==null||bonusLayer==null) return;

        // Row window runs from 10 above max(0, posZ) down to posZ - visibleRange, clamped at 0.
        // Example: posZ 50 and visibleRange 20 give rows 60 down to 30.
        int startZ = (int) (Math.max(0, posZ) + 10);
        int finishZ = (int) Math.max(0, posZ - visibleRange);
        try {
            // Drops the rows of last frame's window that have left the new one. Only layer nodes
            // are removed; the light maps keep their entries until a reset.
            for (int r = firstVisible; r <= lastVisible; r++) {
                if (r > startZ || r < finishZ) {
                    for (Layer layer : layers)
                        layer.remove(r);
                }
            }
        }catch (Exception e){
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }

//spawnRoad until finished
        for (int r = startZ; r >= finishZ; r--) {
            // Spawns only rows that were not in last frame's window, so each row is built once
            // while it stays visible.
            if (r < firstVisible || r > lastVisible) try {

                // The bonus must be spawned first. It stores this row's entry in
                // lightsByIndex, which nearestNodes reads on the next line.
                if(bonusLayer!=null)bonusLayer.spawnBonus(r);
                // The spot lights must be stored before spawnRoad, because spawnRoad reads
                // spotLightsByIndex for the same row.
                spotLightsByIndex.put(r, nearestNodes(r));

                if(roadLayer!=null) {
                    // Once a lost level is finished, no further rows get road nodes. The bonus and
                    // spot lights for this row are already recorded.
                    if (level.finished && !level.won) break;
                    roadLayer.spawnRoad(r);
                }
            }catch (Throwable e){
                MyApplication.getMainActivity().getCrashReporter().logException(e);
            }
        }
        try {
            // Runs after spawning, so bonuses spawned this frame are rebuilt at once with their
            // bobbing height and fade.
            if(roadLayer!=null)roadLayer.updateRoad();
            if(bonusLayer!=null)bonusLayer.updateBonuses();
        }catch (Exception e1){
            MyApplication.getMainActivity().getCrashReporter().logException(e1);
        }
        if(backgroundLayer!=null) {
            // Water stays at 0 until posZ passes 100, then trails it: posZ - 100 minus its square
            // root, but never more than 280 below posZ. Example: posZ 200 gives 100 - 10 = 90, and
            // posZ 110 gives about 6.84.
            backgroundLayer.waterLevel=0;
            if(posZ>100) {
                backgroundLayer.waterLevel=Math.max(0, posZ - 100);
                if(backgroundLayer.waterLevel >0) backgroundLayer.waterLevel-= Math.sqrt(backgroundLayer.waterLevel);
                backgroundLayer.waterLevel =Math.max(backgroundLayer.waterLevel, posZ - 280f);
            }
            // Background tiles use the water program. The spotlight program is activated again
            // below for everything drawn after them.
            waterProgram.activate();
            updateTiles(backgroundLayer.waterLevel);
            // The water texture cycles with level.frameIndex over the eight materials; the first
            // is used when there is no level.
            backgroundLayer.drawBackground(waterTextures[level == null ? 0 : level.frameIndex % waterTextures.length]);

        }
        spotLightProgram.activate();
        try {
            if (level != null) {
                // The castle stands at row 0, so it is drawn only while the window reaches below
                // row 0.
                if (posZ - visibleRange < 0) castleLayer.drawCastle();
            }
        }catch (Exception e){
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }
        for (Layer layer : layers) try {
            layer.draw();
        }catch (Exception e){
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }



        try {
            // The figure is drawn only while the mesh loader is idle.
            if(girlLayer!=null&& meshRenderer.meshLoader.isIdle()) girlLayer.drawGirl();
        }catch (Exception e){
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }
        meshRenderer.hudRenderer.update();

        try {
           if(butterflyLayer!=null) butterflyLayer.updateButterflies();
        }catch (Exception e){
            MyApplication.getMainActivity().getCrashReporter().logException(e);
        }





        // Saved after spawning so the next frame can tell which rows are new.
        firstVisible = finishZ;
        lastVisible = startZ;
        if(particleSystem!=null) {
            // Particles are updated from last to first while holding the list's lock; an update
            // that throws is logged and the rest still run.
            synchronized (particleSystem.particles){
                for (int i=particleSystem.particles.size()-1;i>=0;i--) try{
                        particleSystem.particles.get(i).update();
                    }catch (Exception e){
                        MyApplication.getMainActivity().getCrashReporter().logException(e);
                    }
            }

        }




    }

    /**
     * Row-indexed layer of scene nodes; registers itself in the layer list when created.
     */

    private abstract class Layer {
        /**
         * Creation order therefore fixes the order in which drawScene calls remove, draw and
         * reset.
         */
        Layer() {
            layers.add(this);
        }
        abstract void remove(int r);
        abstract void draw();
        abstract void reset();
    }

    /**
     * Holds the castle mesh and builds a new node on every drawCastle call.
     */
    private class CastleLayer {
        private CastleLayer() {
        }

        MeshRequest castleMesh = new MeshRequest(meshRenderer.meshLoader, .05f, "road","castle", -1);
        DisplayConfig.MeshMaterial castleTexture = meshRenderer.textures.new DrawableMaterial(R.drawable.castle1);

        MeshBase castleNode;
        float[] tint=new float[]{1,1,1,1};
        void drawCastle() {
            // Turns the castle by -90 degrees per unit of row 1's X and places it at the negated X
            // and Y of row 1, 0.5 up. Alpha uses the row fade with row 0: with visibleRange 20,
            // posZ 18 gives 2 / 4 = 0.5, and posZ 20 or more gives 0. The road material for the
            // current frame index is used.
            float rotation=-level.positions.get(1)[0]*90;
            tint[3]=Math.max(0, Math.min(1, -(posZ- visibleRange ) / (visibleRange*fadeRatio)));
            castleNode = new SpotLightItem(castleMesh, 0,  roadLayer.roadTextures[level.frameIndex % roadLayer.roadTextures.length],0-level.positions.get(1)[0], 0-level.positions.get(1)[1], 0.5f,1,1,1,0,0,rotation,null);

            castleNode.color=tint;

            ShaderPrograms.currentProgram.draw(castleNode);

        }

    }

    /**
     * One step node per row that has a position, keyed by row index and drawn in one batch.
     */
    private class RoadLayer extends Layer {
        SparseArray<MeshBase> roadNodes = new SparseArray<>();
        MeshRequest roadMesh = new MeshRequest(meshRenderer.meshLoader, 4,"road","step", -1);
        DisplayConfig.DrawableMaterial[] roadTextures;

        void draw() {
            ShaderPrograms.currentProgram.drawBatch(roadNodes);
        }

        RoadLayer() {
            roadTextures=new DisplayConfig.DrawableMaterial[]{
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road5),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road0),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road1),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road2),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road3),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road4),
                    meshRenderer.textures.new DrawableMaterial(R.drawable.road6),

            };

            // Road textures are capped at half the smaller surface dimension.
            int maxSize = (int) (Math.min(meshRenderer.surfaceWidth, meshRenderer.surfaceHeight) * .5f);
            Log.d("TMP", "road maxSize=" + maxSize);
            for (DisplayConfig.DrawableMaterial t : roadTextures) {
                t.maxSize = maxSize;
            }
        }

        void spawnRoad(int r) {
            // Rows without a position get no node.
            if (level.positions.get(r) == null) return;
            SpotLightItem roadNode = new SpotLightItem(roadMesh, 0,  roadTextures[level.frameIndex % roadTextures.length],level.positions.get(r)[0],  level.positions.get(r)[1],  level.positions.get(r)[2]-.05f, 1,1,1,0,0, 0,spotLightsByIndex.get(r));
            // Sets RGB to 1.5, above 1; alpha is left to updateRoad.
            roadNode.color[1]=(roadNode.color[2]=(roadNode.color[0]=1.5f));
            roadNodes.put(r, roadNode);
            roadNode.spotLights=spotLightsByIndex.get(r);
        }

        void updateRoad() {
            for (int i = 0; i < roadNodes.size(); i++) {
                // Alpha is (row + visibleRange - posZ) / (visibleRange * fadeRatio), clamped to
                // 0..1. With posZ 50 and visibleRange 20 the divisor is 4, so row 30 gets 0, row
                // 32 gets 0.5, and row 34 upward gets 1.
                roadNodes.valueAt(i).color[3]=Math.max(0,Math.min(1, -(posZ - visibleRange - roadNodes.keyAt(i)) / (visibleRange*fadeRatio)));
            }
        }

        @Override
        void remove(int r) {
            roadNodes.remove(r);
        }

        @Override
        void reset() {
            roadNodes.clear();
        }
    }

    /**
     * Field initializers, including textures, run before the constructor body, so the loop there
     * sees all eight materials.
     */
    public class ButterflyLayer {


        ButterflyLayer() {
            
            butterflies = new ArrayList<>();
            int maxSize = (int) (Math.min(meshRenderer.surfaceWidth, meshRenderer.surfaceHeight) * .3f);
            Log.d("TMP", "butterfly maxSize=" + maxSize);
            for (DisplayConfig.DrawableMaterial t : textures) {
                t.maxSize = maxSize;
            }
        }


        class Butterfly{
            ButterflyLayer owner;
            int colorIndex;
            Vector3 velocity,position;
            float angle;
            int age;
            /**
             * Moves by velocity, picks mesh frame age modulo the frame count and draws at once.
             * Alpha (100 - age) / 50 stays above 1 until age 50, then falls: age 75 gives 0.5 and
             * age 100 gives 0.
             */
            void step(){
                age++;

                position.add(velocity);
                MeshBase butterfly=new SpotLightItem(owner.butterflyMesh,age% owner.butterflyMesh.meshes.size(), owner.textures[colorIndex],position.getX(), position.getY(), position.getZ(), 1,1,1,0,0,-angle,null);
                butterfly.color[3]=(100-age)/50f;
                ShaderPrograms.currentProgram.draw(butterfly);
            }

        }

        Random random=new Random();
        MeshRequest butterflyMesh = new MeshRequest(meshRenderer.meshLoader, .02f,"butterfly","butterfly_", 0);
        DisplayConfig.DrawableMaterial[] textures =new DisplayConfig.DrawableMaterial[]{
                meshRenderer.textures.new DrawableMaterial(R.drawable.red),
                meshRenderer.textures.new DrawableMaterial(R.drawable.blue),
                meshRenderer.textures.new DrawableMaterial(R.drawable.green),
                meshRenderer.textures.new DrawableMaterial(R.drawable.rose),
                meshRenderer.textures.new DrawableMaterial(R.drawable.violet),
                meshRenderer.textures.new DrawableMaterial(R.drawable.yellow),
                meshRenderer.textures.new DrawableMaterial(R.drawable.yellow_2),
                meshRenderer.textures.new DrawableMaterial(R.drawable.red_yellow_6),

        };
        private final ArrayList<Butterfly> butterflies ;


        /**
         * Sets a butterfly off from a point, in a random colour and heading.
         */
        public void addButterfly(float x, float y, float z) {
            Butterfly butterfly = new Butterfly();
            butterfly.owner = this;
            butterfly.colorIndex = random.nextInt(textures.length);
            butterfly.angle = random.nextFloat() * 360;
            // Horizontal speed is 0.05 along the random angle, plus a 0.02 climb per step from 1
            // above z, so over its 101 steps it rises about 2 units.
            butterfly.velocity = new Vector3((float) Math.cos(Math.toRadians(butterfly.angle)) * .05f, (float) Math.sin(Math.toRadians(butterfly.angle)) * .05f, .02f);
            butterfly.position = new Vector3(x, y, z + 1);
            // Adding shares the list lock with updateButterflies.
            synchronized (butterflies) {
                butterflies.add(butterfly);
            }
        }

        void updateButterflies(){
            synchronized (butterflies){
                // Iterates backwards so removing a butterfly does not skip the next one; a
                // butterfly is removed after the step that takes its age past 100.
                for(int i=butterflies.size()-1;i>=0;i--){
                    butterflies.get(i).step();
                    if(butterflies.get(i).age>100) butterflies.remove(i);

                }
            }

        }
    }

    private class GirlLayer {
        SpotLightItem dressNode, girlNode;
        float rotation;

        MeshRequest dressMesh = new MeshRequest(meshRenderer.meshLoader, "girl","dress_", .035f, null,0);
        MeshRequest girlMesh = new MeshRequest(meshRenderer.meshLoader, "girl","girl_", .035f, null,0);


        DisplayConfig.DrawableMaterial girlTexture = meshRenderer.textures.new DrawableMaterial(R.drawable.girl2_texture);

        GirlLayer() {
            int maxSize = Math.min(meshRenderer.surfaceWidth, meshRenderer.surfaceHeight);
            Log.d("TMP", "girl maxSize=" + maxSize);
            girlTexture.maxSize = maxSize;
        }

        void drawGirl() {
            if(dressMesh.loaded&& girlMesh.loaded){
                    if(dressNode==null){
                        // dressNode.color is assigned the activity's dressColor array itself, so
                        // later writes to that array show on the next draw.
                        dressNode=new SpotLightItem(dressMesh,0,girlTexture,new float[16],null);
                        dressNode.color= MyApplication.getMainActivity().dressColor;
                        // Only dressNode is transformed each frame. girlNode shares
                        // dressNode's matrix rather than being transformed separately.
                        girlNode=new SpotLightItem(girlMesh,0,girlTexture,dressNode.modelMatrix,null);
                    }

                    // Turns -90 degrees while goingRight, else 0, on top of a base 180-degree
                    // turn.
                    rotation= ((Track.Runner)level.gameField).goingRight?-90:0;

                    dressNode.setTransform(posX, posY,.1f + posZ, 1,1,1, 0, 0, 180 + rotation);

                    // Both meshes show the same animation frame, cycling 0 to 19 with the runner's
                    // frame count.
                    dressNode.meshIndex=girlNode.meshIndex =((Track.Runner)level.gameField).frames % 20;

                    // Lights come from the row nearest posZ, or null if that row has none
                    // recorded.
                    girlNode.spotLights= dressNode.spotLights = spotLightsByIndex.get(Math.round(posZ)) ;

                    ShaderPrograms.currentProgram.draw(dressNode);
                    ShaderPrograms.currentProgram.draw(girlNode);


            }

        }

    }

    /**
     * Animated water made of square tiles over the visible ground box; wave and ripple parameters
     * are passed to WaterProgram on each draw.
     */
    public class BackgroundLayer {
        public float[] color =new float[]{1,1,1,1};

        private float tileSize = 8;
        private float waveSpeed = .003f, tileHalfStep = tileSize / 10, waveLength = 300, tileHalf = tileSize / 2.0f, rippleScale = tileSize * 10;
        private float rippleLength = 100, rippleSpeed = .2f, drift = .001f;
        public float waterLevel;
        /**
         * Three ripple drops, newest first, each holding {x, y, strength}.
         */
        private float[][] offsets = new float[][]{new float[]{0, 0, 0}, new float[]{0, 0, 0}, new float[]{0, 0, 0}};
        ArrayList<MeshBase> nodes=new ArrayList<>();
        MeshRequest tileMesh = new MeshRequest(meshRenderer.meshLoader, 1, "standart_figures","plane_1x1",-1);

        BackgroundLayer(int waterWavesScale) {
            tileMesh.textureScale=waterWavesScale;
        }

        /**
         * Starts a ripple at (x, y) with strength rippleSpeed, shifting the older two down a slot
         * and dropping the oldest.
         */
        public void pushOffset(float x, float y) {
            offsets[2][0] = offsets[1][0];
            offsets[2][1] = offsets[1][1];
            offsets[2][2] = offsets[1][2];

            offsets[1][0] = offsets[0][0];
            offsets[1][1] = offsets[0][1];
            offsets[1][2] = offsets[0][2];

            offsets[0][0] = x;
            offsets[0][1] = y;
            offsets[0][2] = rippleSpeed;

        }

        public void drawBackground(DisplayConfig.MeshMaterial material) {

            // Phases count down from 2*pi toward 0 over waveLength*2*pi ms (about 1.9 s) and
            // rippleLength*2*pi ms (about 0.63 s). With the constructor values the last wave
            // argument is 2*pi/4 = pi/2 and the drop scale is 1/8.
            ShaderPrograms.WaterProgram.setFonParams((float) (-System.currentTimeMillis() % (waveLength * Math.PI * 2) / waveLength + Math.PI * 2), waveSpeed, (float) (Math.PI * 2f / tileHalfStep));
            ShaderPrograms.WaterProgram.setDropParams(1 / tileHalf, rippleScale, (float) (-System.currentTimeMillis() % (rippleLength * Math.PI * 2) / rippleLength + Math.PI * 2));
            int i=0;
            // Every frame lowers each drop's strength by drift; a fresh drop at 0.2 reaches 0
            // after 200 frames.
            offsets[0][2] -= drift;
            offsets[1][2] -= drift;
            offsets[2][2] -= drift;
            ShaderPrograms.WaterProgram.setDrop0(offsets[0][0], offsets[0][1], offsets[0][2]);
            ShaderPrograms.WaterProgram.setDrop1(offsets[1][0], offsets[1][1], offsets[1][2]);
            ShaderPrograms.WaterProgram.setDrop2(offsets[2][0], offsets[2][1], offsets[2][2]);

            // Walks a grid in tileSize steps over the box widened by two tiles, snaps each point
            // to a multiple of tileSize, and skips tiles whose center lies more than half a tile
            // outside the box. Example: tileSize 100 with X from -30 to 70 tries 5 columns and
            // keeps only x = 0 and 100.
            float extra = tileSize * 2;
            float left = minX - extra;
            float right = maxX + extra;
            float top = maxY + extra;
            float bottom = minY - extra;
            float step = tileSize;
            for (int row = (int) bottom; row < (int) top; row+=step)
                for (int col = (int) left; col < (int) right; col+=step) {
                    int x = Math.round((col) / (float) step) * (int) step;
                    int y = Math.round((row) / (float) step) * (int) step;
                   if(x<minX-tileSize/2||x>maxX+tileSize/2||y<minY-tileSize/2||y>maxY+tileSize/2) continue;//invisible
                    // Nodes are reused by index and added only when more tiles are needed than
                    // before.
                    if(nodes.size()<=i){   MeshBase backgroundNode=new SpotLightItem(tileMesh,0, material, new float[16],null);
                        nodes.add(backgroundNode);}

                    nodes.get(i).setTransform(x, y, waterLevel, tileSize, tileSize, tileSize, 0,0,0);
                    nodes.get(i).texture=material;
                    // A resize requests a new tile mesh, which reused nodes must draw too.
                    nodes.get(i).model=tileMesh;
                    i++;

                }
            if((MeshRenderer.frameCount %1000==0))  Log.e("TMP","bg "+i+"  nodes");

            // Trims the nodes left over from a frame that needed more tiles.
            for (int k=nodes.size()-1;k>=i;k--) nodes.remove(k);
            ShaderPrograms.currentProgram.drawList(nodes);
            // The tile count sets the tile size for the next frame. Above 30 tiles the size
            // triples, with a new mesh whose texture scale also triples. Below 2 tiles, a size
            // divisible by 3 is divided back, so from 100 the size goes to 300 or 900 and back,
            // never below 100.
            if(i>30) {
                tileSize*=3;
                float textureScale=tileMesh.textureScale;
                tileMesh.releaseBuffers();
                tileMesh = new MeshRequest(meshRenderer.meshLoader, 1, "standart_figures","plane_1x1",-1);
                tileMesh.textureScale=3*textureScale;
                Log.d("BG_Size=","BG_Size="+tileSize);
            }
            if(i<2&&tileSize%3==0){
                tileSize/=3;float textureScale=tileMesh.textureScale;
                tileMesh.releaseBuffers();
                tileMesh= new MeshRequest(meshRenderer.meshLoader, 1, "standart_figures","plane_1x1",-1);
                tileMesh.textureScale=textureScale/3;
                Log.d("BG_Size=","BG_Size="+tileSize);

            }
        }


    }

    /**
     * One cube per row holding a bonus, plus that bonus's light entry in lightsByIndex.
     */
    private class BonusLayer extends Layer {

        SparseArray<MeshBase> bonusNodes = new SparseArray<>();
        MeshRequest bonusMesh = new MeshRequest(meshRenderer.meshLoader, "standart_figures","cube_1x1", (float) Math.sqrt(2), null,-1);
        DisplayConfig.MeshMaterial bonusTexture = meshRenderer.textures.new DrawableMaterial(R.drawable.bonus);

        @Override
        void draw() {
            ShaderPrograms.currentProgram.drawBatch(bonusNodes);
        }

        void spawnBonus(int r) {
            Track.Bonus bonus=null;
            try {
                // Bonuses are read under the lock on level.bonuses; any failure is printed and
                // treated as no bonus.
                synchronized (level.bonuses){
                    bonus = level.bonuses.get(r);}
            }catch (Exception e){e.printStackTrace();}
            if (bonus==null) return;
            float[] matrix = new float[16];
            ShaderPrograms.setIdentity(matrix);
            // updateBonuses replaces the matrix built here later in the same drawScene pass,
            // before drawing, unless an earlier step of that pass throws.
            ShaderPrograms.translate(bonus.position[0], bonus.position[1], bonus.position[2] + 3 + (float) Math.sin(Math.toRadians(System.currentTimeMillis() /10% 360)), matrix);
            ShaderPrograms.rotate(0, 0, System.currentTimeMillis() / 10 % 360, matrix);
            ShaderPrograms.scale(.4f, .4f, .8f, matrix);
            ShaderPrograms.rotate(45, 0, 0, matrix);
            ShaderPrograms.rotate(0, 0, 45, matrix);
            ShaderPrograms.translate(0, 0, -.5f, matrix);

            MeshBase bonusNode = new SpotLightItem(bonusMesh, 0, bonusTexture, matrix,spotLightsByIndex.get(r));

            // Cloned, so the fade written to alpha leaves the Track's bonus colour unchanged.
            bonusNode.color=bonus.color.clone();
            bonusNodes.put(r, bonusNode);
            // Light entry: the position lifted 0.2, then 3, the bonus RGB and 1.
            lightsByIndex.put(r,new float[]{bonus.position[0], bonus.position[1], bonus.position[2]+.2f,3,bonusNode.color[0],bonusNode.color[1],bonusNode.color[2],1});

        }

        /**
         * Rebuilds each bonus node from the Track every frame. Rows whose bonus is gone lose their
         * node, and their light entry stays with slot 3 set to 0.
         */
        void updateBonuses() {
            for (int i = 0; i < bonusNodes.size(); i++) {
                 int key=bonusNodes.keyAt(i);
                Track.Bonus bonus=null;
                try {synchronized (level.bonuses){bonus = level.bonuses.get(key);}}catch (Exception e){e.printStackTrace();}
                if (bonus==null){
                    bonusNodes.remove(key);
                    lightsByIndex.get(key)[3]=0;//disable bonus on map
                    continue;}
                float[] matrix = new float[16];
                ShaderPrograms.setIdentity(matrix);
                float height=bobOffset(bonus);
                ShaderPrograms.translate(bonus.position[0], bonus.position[1], height, matrix);
                // Spin phase is the time in ms / 10 plus the bonus's Y in degrees, so one turn
                // takes 3.6 s and bonuses at different Y turn out of step; Y 90 leads by 90
                // degrees.
                ShaderPrograms.rotate(0, 0, (System.currentTimeMillis()+ ((long) bonus.position[1]) *10) / 10 % 360, matrix);
                ShaderPrograms.scale(.4f, .4f, .8f, matrix);
                ShaderPrograms.rotate(45, 0, 0, matrix);
                ShaderPrograms.rotate(0, 0, 45, matrix);
                ShaderPrograms.translate(0, 0, -.5f, matrix);

                MeshBase bonusNode = new SpotLightItem(bonusMesh,0, bonusTexture, matrix,spotLightsByIndex.get(key));
                bonusNode.color=bonus.color.clone();
                bonusNodes.put(key, bonusNode);
                // Same row fade as the road.
                bonusNode.color[3]=Math.max(0,Math.min(1, -(posZ - visibleRange - key) / (visibleRange*fadeRatio)));
                // Keeps the light 0.3 below the cube's bobbing height.
                lightsByIndex.get(key)[2]=height-.3f;

            }
        }

        @Override
        void remove(int r) {
            bonusNodes.remove(r);
        }

        @Override
        void reset() {
            // Also clears both light maps, so a level change drops every light and spot-light
            // list.
            bonusNodes.clear();
            lightsByIndex.clear();
            spotLightsByIndex.clear();
        }
    }

    /**
     * Horizon material with nearest-neighbour filtering both ways and a 32-bit ARGB bitmap config.
     */
    private class HorizonLayer {
        DisplayConfig.MeshMaterial horizonTexture = meshRenderer.textures.new DrawableMaterial(R.drawable.horizont,GLES20.GL_NEAREST,GLES20.GL_NEAREST);
        float horizonHeight = 25;

        HorizonLayer(){
            horizonTexture.config= Bitmap.Config.ARGB_8888;
        }
    }
    /**
     * Orders light entries by the distance from targetRow to their element 2, nearest first; equal
     * distances compare as 0.
     */
    private class DistanceComparator  implements Comparator<float[]> {
        int targetRow=0;
        public int compareDistance(float[] r1, float[] r2) {
            float dist1=Math.abs(targetRow-(r1[2]));
            float dist2=Math.abs(targetRow-(r2[2]));

            if (dist1 == dist2) return 0;

            return dist1 > dist2 ? 1 : -1;
        }

        @Override
        public int compare(float[] r1, float[] r2) {
            return compareDistance(r1,r2);
        }
    }

}
