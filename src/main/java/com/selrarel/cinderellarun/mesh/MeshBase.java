/*
 * Holds one placed mesh instance: the shared model, which of its meshes to draw, its material, an
 * optional per-instance colour and a 16-float model matrix. The first constructor fills the matrix
 * from position, scale and rotation through ShaderPrograms.composeMatrix, while the second adopts
 * a caller-supplied array as the matrix.
 */
package com.selrarel.cinderellarun.mesh;

/**
 * A placed mesh: model, the index of its mesh (the animation frame) drawn, material and a 4×4
 * transform.
 */
public abstract class MeshBase {
    public DisplayConfig.MeshMaterial texture;
    public MeshRequest model;
    public float[] modelMatrix = new float[16];
    public float[] color;
    public int meshIndex;

    public MeshBase(MeshRequest model, int meshIndex, DisplayConfig.MeshMaterial texture, float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz) {
        this.model = model;
        this.meshIndex = meshIndex;
        this.texture = texture;
        setTransform(px, py, pz, sx, sy, sz, rx, ry, rz);
        if (model.color != null) {
            // Cloned so that tinting this instance leaves the model's colour untouched; color
            // stays null when the model has none.
            color = model.color.clone();
        }
    }

    public MeshBase(MeshRequest model, int meshIndex, DisplayConfig.MeshMaterial texture, float[] transform) {
        this.model = model;
        this.meshIndex = meshIndex;
        this.texture = texture;
        // The caller's array itself is kept, so later writes through either reference,
        // setTransform included, affect both.
        this.modelMatrix = transform;
        if (model.color != null) {
            color = model.color.clone();
        }
    }

    public void setTransform(float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz) {
        ShaderPrograms.composeMatrix(modelMatrix, px, py, pz, rx, ry, rz, sx, sy, sz);
    }
}
