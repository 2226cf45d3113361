/*
 * Describes one model to load and joins the loader's queue from inside each constructor, so every
 * field the loader reads must be assigned before that final enqueue call. The loader thread later
 * fills meshes and sets loaded. loadModel is the path for meshes built from compiled classes
 * rather than from a database.
 */
package com.selrarel.cinderellarun.mesh;

import com.selrarel.cinderellarun.MyApplication;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

public class MeshRequest {
    public boolean loaded;
    public float scale = 1;
    public float textureScale = 1;
    public float[] color;
    boolean flipNormals;
    int frameStart;
    public ArrayList<Mesh> meshes = new ArrayList<>();
    public String modelName;
    public String category;

    public MeshRequest(MeshLoader meshLoader, final float scale, String category, String model_name, int frame_start) {
        // A copy, so changing this request's color leaves the shared default untouched.
        this.color = Arrays.copyOf(DefaultColors.defaultColor, 4);
        this.scale = scale;
        this.category = category;
        this.modelName = model_name;
        this.frameStart = frame_start;
        meshLoader.enqueue(this);
    }

    public MeshRequest(MeshLoader meshLoader, String category, String model_name, float scale, float[] color, int frame_start) {

        this.scale = scale;
        if (color != null) {
            // A given array is kept as is, not copied, so the caller and the request share it.
            this.color = color;
        } else {
            this.color = Arrays.copyOf(DefaultColors.defaultColor, 4);
        }
        this.frameStart = frame_start;
        this.category = category;
        this.modelName = model_name;
        meshLoader.enqueue(this);
    }

    public void releaseBuffers() {
        for (Mesh mesh : meshes) {
            try {
                // A null buffer throws and skips the rest of that mesh only; the loop then
                // continues with the next mesh.
                mesh.mVertexCoords.clear();
                mesh.mVertexCoords = null;
                mesh.mNormalCoords.clear();
                mesh.mNormalCoords = null;
                mesh.mTextureCoords.clear();
                mesh.mTextureCoords = null;
            } catch (NullPointerException ignore) {
            }

        }
    }

    void loadModel(MeshLoader meshloader, float scale, String category, String model, int frame_start) {
        this.category = category;
        this.modelName = model;
        try {
            if (frame_start<0) {
                Class<?> c = Class.forName(MyApplication.getAppContext().getPackageName() + ".Models." + category + "." + model);
                Constructor<?> cons = c.getDeclaredConstructor();
                Mesh m = (Mesh) cons.newInstance();
                meshes.add(m);
                MyApplication.getMainActivity().getCrashReporter().logEvent("Model3D", category + " " + model + " " + frame_start + "  was loaded " + meshes.size() + " frames");

            } else {
                // The first missing frame class throws into the catch, so the base-name class
                // after the loop is added only if all 1000 frame classes exist. For example, model
                // x with start 2, where only x2 and x3 exist, yields two meshes.
                for (int frame = frame_start; frame < frame_start + 1000; frame++) {
                    Class<?> c = Class.forName(MyApplication.getAppContext().getPackageName() + ".Models." + category + "." + model + frame);
                    Constructor<?> cons = c.getDeclaredConstructor();
                    Mesh m = (Mesh) cons.newInstance();
                    meshes.add(m);
                }
                Class<?> c = Class.forName(MyApplication.getAppContext().getPackageName() + ".Models." + category + "." + model);
                Constructor<?> cons = c.getDeclaredConstructor();
                Mesh m = (Mesh) cons.newInstance();
                meshes.add(m);
            }
        } catch (Exception e) {
            MyApplication.getMainActivity().getCrashReporter().logEvent("Model3D", category + " " + model + " " + frame_start + "  was loaded " + meshes.size() + " frames");
        }
        meshloader.prepareMeshes(meshes, scale, null, false, textureScale);
        // Set even after the catch ran, so processQueue builds buffers for whatever meshes were
        // found instead of logging a failure.
        loaded = true;
        meshloader.readyRequests.add(this);
    }
}
