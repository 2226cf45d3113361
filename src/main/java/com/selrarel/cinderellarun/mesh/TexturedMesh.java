package com.selrarel.cinderellarun.mesh;

public class TexturedMesh extends  MeshBase {

    /**
     * Always passes 0 as MeshBase's second argument; callers cannot change it.
     */
    public TexturedMesh(MeshRequest request,
                 DisplayConfig.MeshMaterial texture, float[] transform) {
        super(request, 0, texture, transform);

    }

}
