package com.selrarel.cinderellarun.mesh;

/**
 * A mesh with per-frame data in frames. The array is kept as passed, not copied.
 */
public class SpotLightItem extends MeshBase {
    public float[][] spotLights;

    public SpotLightItem(MeshRequest model, int layer, DisplayConfig.MeshMaterial texture, float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz, float[][] frames) {
        super(model, layer, texture, px, py, pz, sx, sy, sz, rx, ry, rz);
        this.spotLights = frames;
    }


    public SpotLightItem(MeshRequest model, int layer, DisplayConfig.MeshMaterial texture, float[] transform, float[][] frames) {
        super(model, layer, texture, transform);
        this.spotLights = frames;
    }


}
