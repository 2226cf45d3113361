/*
 * Holds a GLSurfaceView whose renderer is created in initRenderer, which asks for an OpenGL ES 2
 * context and redraws only on request.
 */
package com.selrarel.cinderellarun.mesh;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class MeshSurfaceView extends GLSurfaceView {

    public MeshRenderer renderer;
    int viewWidth, viewHeight;

    public MeshSurfaceView(Context context) {
        super(context);
        Log.d("TMP", "GLESView.");
    }

    public void initRenderer() {
        // Must come before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        renderer = new MeshRenderer();
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
