package com.selrarel.cinderellarun.mesh;

/**
 * A mesh lit by up to two spot lights. The array is kept as passed, not copied.
 */
public class SpotLightItem extends MeshBase {
    public float[][] spotLights;

    public SpotLightItem(MeshRequest model, int meshIndex, DisplayConfig.MeshMaterial texture, float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz, float[][] spotLights) {
        super(model, meshIndex, texture, px, py, pz, sx, sy, sz, rx, ry, rz);
        this.spotLights = spotLights;
    }


    public SpotLightItem(MeshRequest model, int meshIndex, DisplayConfig.MeshMaterial texture, float[] transform, float[][] spotLights) {
        super(model, meshIndex, texture, transform);
        this.spotLights = spotLights;
    }


}
