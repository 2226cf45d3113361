package com.selrarel.cinderellarun.mesh;

public class TexturedMesh extends  MeshBase {

    /**
     * Always draws the model's first mesh (index 0); callers cannot change it.
     */
    public TexturedMesh(MeshRequest request,
                 DisplayConfig.MeshMaterial texture, float[] transform) {
        super(request, 0, texture, transform);

    }

}
