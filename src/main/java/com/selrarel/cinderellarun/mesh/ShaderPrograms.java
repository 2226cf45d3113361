/*
 * Wraps OpenGL ES 2.0 shader programs and a few android.opengl.Matrix helpers used to build model
 * matrices. The ShaderProgram base compiles and links a vertex and fragment source, looks up the
 * shared matrix uniforms, and on activate() records itself in the static currentProgram. The
 * static bind helpers read currentProgram.positionAttrib, so a program must be activated before
 * any draw call. Each subclass draw method binds texture unit 0 and its extra attributes, then
 * calls the base method, which binds positions, uploads matrices and calls drawVertexes.
 * Subclasses override drawVertexes to upload per-item colour or light uniforms. Matrices, ambient
 * light, water parameters and currentProgram are static and shared by every program.
 */
package com.selrarel.cinderellarun.mesh;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;

import java.nio.Buffer;
import java.util.List;

public class ShaderPrograms {
    /**
     * Colour used when an item has no colour of its own; the drawVertexes overrides also store
     * this array in their colour cache, so consecutive uncoloured items cause a single upload.
     */
    private static final float[] whiteColor = {1, 1, 1, 1};
    /**
     * Matrix.translateM multiplies m on the right, so the translation is applied to vertices after
     * any transform already in m.
     */
    public static void translate(float x, float y, float z,float[] m) {
        Matrix.translateM(m, 0, x, y, z);
    }
    static void setIdentity(float[] m) {
        Matrix.setIdentityM(m, 0);
    }
    /**
     * Builds T * Rz * Ry * Rx * S from the identity. Applied to a vertex, this order scales first,
     * then rotates about X, then Y, then Z, and translates last. For example, scale (2,2,2) with
     * translate (1,0,0) maps the vertex (1,0,0) to (3,0,0), not (4,0,0).
     */
    static void composeMatrix(float[] m, float translateX, float translateY, float translateZ, float rotateX, float rotateY, float rotateZ, float scaleX, float scaleY, float scaleZ) {
        Matrix.setIdentityM(m, 0);

        Matrix.translateM(m, 0, translateX, translateY, translateZ);

        // Zero angles and unit scales are skipped because they would only multiply by the
        // identity; the result is the same either way.
        if (rotateZ != 0)
            Matrix.rotateM(m, 0, rotateZ, 0, 0, 1);
        if (rotateY != 0)
            Matrix.rotateM(m, 0, rotateY, 0, 1, 0);
        if (rotateX != 0)
            Matrix.rotateM(m, 0, rotateX, 1, 0, 0);

        if (scaleX != 1 || scaleY != 1 || scaleZ != 1)
            Matrix.scaleM(m, 0, scaleX, scaleY, scaleZ);


    }
    /**
     * Right-multiplies m by Rz, then Ry, then Rx, the same order composeMatrix uses, so vertices
     * are turned about X first. Zero angles are skipped.
     */
    static void rotate(float x, float y, float z,float[] m) {
        if (z != 0)
            Matrix.rotateM(m, 0, z, 0, 0, 1);
        if (y != 0)
            Matrix.rotateM(m, 0, y, 0, 1, 0);
        if (x != 0)
            Matrix.rotateM(m, 0, x, 1, 0, 0);
    }
    /**
     * Leaves m unchanged when all three factors are 1, since scaling by 1 is the identity.
     */
    public static void scale(float x, float y, float z,float[] m) {
        if (x != 1 || y != 1 || z != 1)
            Matrix.scaleM(m, 0, x, y, z);
    }

    /**
     * Points the position attribute of currentProgram at the mesh's vertices, three floats per
     * vertex. It uses the mesh's GPU buffer when gpuBufferIds is set, and the client-side
     * FloatBuffer otherwise. With neither, it returns without enabling the attribute.
     * currentProgram must be non-null, which activate() ensures.
     */
    private static void bindVertexCoords(Mesh mesh) {

        if (mesh.gpuBufferIds != null) {
            // Slot 0 of gpuBufferIds holds positions, 1 holds normals and 2 holds texture
            // coordinates; the three bind helpers rely on this layout.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.gpuBufferIds[0]);
            GLES20.glEnableVertexAttribArray(currentProgram.positionAttrib);
            GLES20.glVertexAttribPointer(currentProgram.positionAttrib, 3, GLES20.GL_FLOAT, false, 0, 0);
            // The attribute keeps the buffer that was bound when the pointer was set. Unbinding
            // afterwards is needed because the client-side pointer calls here and in the text
            // program treat the last argument as a real buffer only while no array buffer is
            // bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }  else if (mesh.mVertexCoords == null)
            return;
        else {
            // glVertexAttribPointer reads a client Buffer from its current position, so the
            // position is rewound to start at the first vertex.
            mesh.mVertexCoords.position(0);
            GLES20.glEnableVertexAttribArray(currentProgram.positionAttrib);
            GLES20.glVertexAttribPointer(currentProgram.positionAttrib, 3, GLES20.GL_FLOAT, false, 0, mesh.mVertexCoords);
        }
    }
    /**
     * Same as bindVertexCoords but for normals, three floats each, at a caller-given attribute
     * index; it does nothing if the mesh has neither a GPU buffer nor a normal buffer.
     */
    private static void bindNormals(Mesh mesh, int normalAttribLocation) {

        if (mesh.gpuBufferIds != null) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.gpuBufferIds[1]);
            GLES20.glEnableVertexAttribArray(normalAttribLocation);
            GLES20.glVertexAttribPointer(normalAttribLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }  else if (mesh.mNormalCoords == null)
            return;
        else {
            mesh.mNormalCoords.position(0);
            GLES20.glEnableVertexAttribArray(normalAttribLocation);
            GLES20.glVertexAttribPointer(normalAttribLocation, 3, GLES20.GL_FLOAT, false, 0, mesh.mNormalCoords);
        }

    }
    /**
     * Binds two-float texture coordinates from GPU buffer slot 2, or from the client buffer, to
     * the given attribute index; with neither source, the attribute is left as it was.
     */
    private static void bindTextureCoords(Mesh mesh, int texCoordAttribLocation) {

        if (mesh.gpuBufferIds != null) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.gpuBufferIds[2]);
            GLES20.glEnableVertexAttribArray(texCoordAttribLocation);
            GLES20.glVertexAttribPointer(texCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        } else if (mesh.mTextureCoords == null)
            return;
        else {
            mesh.mTextureCoords.position(0);
            GLES20.glEnableVertexAttribArray(texCoordAttribLocation);
            GLES20.glVertexAttribPointer(texCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, mesh.mTextureCoords);
        }
    }
    /**
     * Program last passed to activate(); it lets activate skip glUseProgram and gives the bind
     * helpers their position attribute index.
     */
    public static ShaderProgram currentProgram;
    /**
     * RGB values uploaded to the spot-light program in its activate(); a change here takes effect
     * on that program's next activation.
     */
    static float[] ambientLight = {0.0f, 0.0f, 0.0f};

    /**
     * Uploaded by TexturedProgram.activate(); the base draw methods upload cameraMatrix instead.
     */
    public static final float[] viewProjectionMatrix = new float[16];

    /**
     * Textured program that tints each item with a colour uniform. Texture coordinates are bound
     * once per list or batch from the first item's first mesh.
     */
    static class TexturedProgram extends ShaderProgram{
        int texCoordAttrib = -1;
        int textureLocation = -1;
        /**
         * Last colour array uploaded, compared by reference. Changing the contents of the same
         * array does not trigger a new upload.
         */
        float[] lastMeshColor;
        TexturedProgram() {
            this(ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_textured), ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_textured));
        }
        TexturedProgram(String vertexShader, String fragmentShader){
            // Attribute names are passed in this order to createProgram; positionAttrib (0) and
            // texCoordAttrib (1) are hard-coded to match their positions in this array.
            super(vertexShader,fragmentShader,new String[]{"a_Position", "a_TexCoordinate"});
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            texCoordAttrib = 1;
            programName = "ProgramTextured";

        }
        /**
         * On top of the base activation, it points position and texture coordinates at the first
         * mesh of the renderer's plane model. It loads viewProjectionMatrix and selects texture
         * unit 0 as the sampler. Those pointers stay in effect for any later call that does not
         * rebind them.
         */
        @Override
        public void activate() {
            super.activate();
            bindTextureCoords(MyApplication.getMainActivity().getGlView().renderer.planeModel.meshes.get(0), texCoordAttrib);
            bindVertexCoords(MyApplication.getMainActivity().getGlView().renderer.planeModel.meshes.get(0));
            GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, viewProjectionMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
            GLES20.glUniform1i(textureLocation, 0);
        }
        /**
         * Binds the first item's texture and its model's first-mesh texture coordinates for the
         * whole batch, then lets the base method draw the matching items. Returns early if that
         * model has no meshes, and disables the texture-coordinate attribute afterwards.
         */
        @Override
        public void drawBatch(SparseArray<MeshBase> meshBaseList) {
            if(meshBaseList.size()>0) {
                if(meshBaseList.valueAt(0).model.meshes.isEmpty())
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.valueAt(0).texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBaseList.valueAt(0).model.meshes.get(0), texCoordAttrib);
                super.drawBatch(meshBaseList);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }

        /**
         * Binds the item's texture and delegates; texture coordinates are not rebound here, so
         * whatever pointer was last set (for example by activate()) is used.
         */
        @Override
        public void draw(MeshBase meshBase) {
            if (meshBase.model.loaded) {
                if (meshBase.model.meshes.isEmpty())
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBase.texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                super.draw(meshBase);
            }
        }
        /**
         * Uploads only the item's model matrix and draws with the vertex and texture-coordinate
         * pointers and view-projection already in place; the matrix argument is not read in this
         * override.
         */
        @Override
        public void drawWithMatrix(MeshBase meshBase, float[] matrix) {
            if (meshBase.model.loaded) {
                if(meshBase.texture ==null)
                    return;
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBase.texture.getTextureId());
                GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, meshBase.modelMatrix, 0);
                drawVertexes(meshBase);
            }
        }


        /**
         * Returns early on an empty list or a model with no meshes. All items share the first
         * item's texture and first-mesh texture coordinates, so the list should hold items of one
         * model.
         */
        @Override
        public void drawList(List<MeshBase> meshBaseList) {
            if(meshBaseList.isEmpty())
                return;
            if(meshBaseList.get(0).model.meshes.isEmpty())
                return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.get(0).texture.getTextureId());
            GLES20.glUniform1i(textureLocation, 0);
            bindTextureCoords(meshBaseList.get(0).model.meshes.get(0), texCoordAttrib);
            super.drawList(meshBaseList);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        /**
         * Disables both attributes this program enables.
         */
        public void disableAttribs() {
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
            GLES20.glDisableVertexAttribArray(positionAttrib);
        }

        /**
         * Skips items whose meshIndex is out of range, then re-uploads u_MeshColor only when the
         * item's colour array differs from the cached one. For items with colours c1, c1 and null,
         * there is one upload of c1, then no upload, then one upload of white.
         */
        @Override
        void drawVertexes(MeshBase meshBase) {
            if (meshBase.model.meshes.size() <= meshBase.meshIndex)
                return;
            if(lastMeshColor!=meshBase.color) {
                if(meshBase.color!=null) {
                    GLES20.glUniform4f(meshColorLocation, meshBase.color[0], meshBase.color[1], meshBase.color[2], meshBase.color[3]);
                    lastMeshColor=meshBase.color;
                }else{
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                    lastMeshColor=whiteColor;
                }
            }
            super.drawVertexes(meshBase);
        }
        /**
         * This initialiser runs before the constructor body, so the value found there replaces -1.
         */
        private int meshColorLocation = -1;

    }
    /**
     * Textured, tinted program like TexturedProgram, but draw and drawWithMatrix bind texture
     * coordinates from the item's own meshIndex mesh. They record that mesh in lastMesh and
     * disable the attribute afterwards. Activation does no extra binding.
     */
    static class TexturedTrackedProgram extends ShaderProgram{
        int texCoordAttrib = -1;
        int textureLocation = -1;
        float[] lastMeshColor;
        Mesh lastMesh;
        TexturedTrackedProgram() {
            this(ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_textured), ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_textured));
        }
        TexturedTrackedProgram(String vertexShader, String fragmentShader){
            super(vertexShader,fragmentShader,new String[]{"a_Position", "a_TexCoordinate"});
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            texCoordAttrib = 1;
            programName = "ProgramTextured";

        }
        @Override
        public void activate() {
            super.activate();
        }
        @Override
        public void drawBatch(SparseArray<MeshBase> meshBaseList) {
            if(meshBaseList.size()>0) {
                if(meshBaseList.valueAt(0).model.meshes.isEmpty())
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.valueAt(0).texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBaseList.valueAt(0).model.meshes.get(0), texCoordAttrib);
                super.drawBatch(meshBaseList);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }

        /**
         * Requires a loaded model with meshes. It binds texture unit 0 and the coordinates of the
         * item's selected mesh before the base draw binds its positions.
         */
        @Override
        public void draw(MeshBase meshBase) {
            if (meshBase.model.loaded) {
                if (meshBase.model.meshes.isEmpty())
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBase.texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBase.model.meshes.get(meshBase.meshIndex), texCoordAttrib);
                lastMesh=meshBase.model.meshes.get(meshBase.meshIndex);
                super.draw(meshBase);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }
        /**
         * Binds texture and the item's mesh coordinates, then lets the base method upload the
         * caller's matrix as view-projection.
         */
        @Override
        public void drawWithMatrix(MeshBase meshBase, float[] matrix) {
            if (meshBase.model.loaded) {
                if(meshBase.texture ==null)
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBase.texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBase.model.meshes.get(meshBase.meshIndex), texCoordAttrib);
                lastMesh=meshBase.model.meshes.get(meshBase.meshIndex);
                super.drawWithMatrix(meshBase,matrix);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }


        @Override
        public void drawList(List<MeshBase> meshBaseList) {
            if(meshBaseList.isEmpty())
                return;
            if(meshBaseList.get(0).model.meshes.isEmpty())
                return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.get(0).texture.getTextureId());
            GLES20.glUniform1i(textureLocation, 0);
            bindTextureCoords(meshBaseList.get(0).model.meshes.get(0), texCoordAttrib);
            super.drawList(meshBaseList);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        @Override
        void drawVertexes(MeshBase meshBase) {
            if (meshBase.model.meshes.size() <= meshBase.meshIndex)
                return;
            if(lastMeshColor!=meshBase.color) {
                if(meshBase.color!=null) {
                    GLES20.glUniform4f(meshColorLocation, meshBase.color[0], meshBase.color[1], meshBase.color[2], meshBase.color[3]);
                    lastMeshColor=meshBase.color;
                }else{
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                    lastMeshColor=whiteColor;
                }
            }
            super.drawVertexes(meshBase);
        }
        private int meshColorLocation = -1;

    }
    /**
     * Textured program with normals, an ambient light value and two spot lights. Each light is
     * uploaded as two vec4 values, and only when an item's light array changes. drawVertexes casts
     * every item to SpotLightItem, so only such items may be drawn with it.
     */
    static class SpotLightProgram extends ShaderProgram {
        private int spotLight0Location = -1;
        private int spotLight1Location = -1;
        private int texCoordAttrib = -1;
        private int textureLocation = -1;
        private int meshColorLocation = -1;
        private int normalAttrib;
        private int ambientLightLocation;
        Mesh lastMesh;
        SpotLightProgram(){
            this(   ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_textured_amblight_2spotlight),
                    ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_textured_amblight_2spotlight));
        }
        SpotLightProgram(String vertexShader, String fragmentShader){
            // Positions, texture coordinates and normals take indices 0, 1 and 2, matching the
            // hard-coded texCoordAttrib and normalAttrib.
            super(vertexShader,fragmentShader,new String[]{"a_Position", "a_TexCoordinate","a_Normal"});
            spotLight0Location = GLES20.glGetUniformLocation(programId, "u_SpotLight0");
            spotLight1Location = GLES20.glGetUniformLocation(programId, "u_SpotLight1");
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            texCoordAttrib = 1;
            ambientLightLocation= GLES20.glGetUniformLocation(programId, "u_AmbientLightPosition");
            normalAttrib = 2;
            programName = "ProgramTextured_AmbiLight_2SpotLight";
        }
        /**
         * Last spot-light array uploaded, compared by reference. Its initial null means an item
         * with null lights uploads nothing on first use; the uniforms then keep the zeros GL gives
         * them at link time.
         */
        float[][] lastSpotLights;
        /**
         * Eight zeros, the size of one light's two vec4 values, used to switch a light off.
         */
        float[] noLight = {0,0,0,0,0,0,0,0};
        /**
         * Uploads the shared ambient light on every activation, even when the program is already
         * current.
         */
        @Override
        public void activate() {
            super.activate();
            GLES20.glUniform3f(ambientLightLocation, ambientLight[0], ambientLight[1], ambientLight[2]);
        }

        /**
         * Binds texture, texture coordinates and normals of the first item's first mesh for the
         * whole batch. Both extra attributes are disabled after drawing.
         */
        @Override
        public void drawBatch(SparseArray<MeshBase> meshBaseList) {
            if(meshBaseList.size()>0) {
                if(meshBaseList.valueAt(0).model.meshes.isEmpty())
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.valueAt(0).texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBaseList.valueAt(0).model.meshes.get(0), texCoordAttrib);
                bindNormals(meshBaseList.valueAt(0).model.meshes.get(0), normalAttrib);
                super.drawBatch(meshBaseList);
                GLES20.glDisableVertexAttribArray(normalAttrib);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }

        /**
         * Draws only meshes that have GPU buffers; client-side meshes are skipped by this check.
         * It binds texture coordinates and normals from the item's selected mesh.
         */
        @Override
        public void draw(MeshBase meshBase) {
            if (meshBase.model.loaded) {
                if (meshBase.model.meshes.get(meshBase.meshIndex).gpuBufferIds==null)
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBase.texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBase.model.meshes.get(meshBase.meshIndex),texCoordAttrib);
                bindNormals(meshBase.model.meshes.get(meshBase.meshIndex),normalAttrib);
                lastMesh=meshBase.model.meshes.get(meshBase.meshIndex);
                super.draw(meshBase);
                GLES20.glDisableVertexAttribArray(normalAttrib);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }
        /**
         * Same per-list binding as drawBatch, with all items using the first item's first-mesh
         * texture coordinates and normals.
         */
        @Override
        public void drawList(List<MeshBase> meshBaseList) {
            if(meshBaseList.isEmpty())
                return;
            if(meshBaseList.get(0).model.meshes.isEmpty())
                return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.get(0).texture.getTextureId());
            GLES20.glUniform1i(textureLocation, 0);
            bindTextureCoords(meshBaseList.get(0).model.meshes.get(0), texCoordAttrib);
            bindNormals(meshBaseList.get(0).model.meshes.get(0), normalAttrib);
            super.drawList(meshBaseList);
            GLES20.glDisableVertexAttribArray(normalAttrib);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }
        float[] lastMeshColor;
        @Override
        void drawVertexes(MeshBase meshBase) {
            if (meshBase.model.meshes.size() <= meshBase.meshIndex)
                return;
            SpotLightItem spotLightItem=(SpotLightItem)meshBase;
            // Spot light uniforms are only re-uploaded when the item's light set changes
            if(spotLightItem.spotLights!=lastSpotLights) {
                // A null array or an empty first slot turns both lights off. A present first light
                // with a null second one uploads the first and zeroes the second.
                if(spotLightItem.spotLights==null || spotLightItem.spotLights[0]==null) {
                    GLES20.glUniform4fv(spotLight1Location,2,noLight,0);
                    GLES20.glUniform4fv(spotLight0Location,2,noLight,0);
                } else {
                    GLES20.glUniform4fv(spotLight0Location,2,spotLightItem.spotLights[0],0);
                    if(spotLightItem.spotLights[1]!=null)
                        GLES20.glUniform4fv(spotLight1Location,2,spotLightItem.spotLights[1],0);
                    else
                        GLES20.glUniform4fv(spotLight1Location,2,noLight,0);
                }
                lastSpotLights = spotLightItem.spotLights;
            }
            if(lastMeshColor!=meshBase.color) {
                if(meshBase.color!=null) {
                    GLES20.glUniform4f(meshColorLocation, meshBase.color[0], meshBase.color[1], meshBase.color[2], meshBase.color[3]);
                    lastMeshColor=meshBase.color;
                }else{
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                    lastMeshColor=whiteColor;
                }
            }
            super.drawVertexes(meshBase);
        }
    }
    /**
     * Textured program whose shader takes two parameter vectors, three drop vectors and a quality
     * value. The parameters live in static fields set through the static setters and are
     * re-uploaded on every draw, batch or list call, so new values apply from the next draw.
     */
    static class WaterProgram extends ShaderProgram{
        /**
         * Static, so every WaterProgram instance uploads the same values; these are the defaults
         * until setFonParams or setDropParams is called.
         */
        private static float fonParamX = 0;
        private static float fonParamY = 0.02f;
        private static float fonParamZ = 0.3f;

        private static float dropParamX = 2f;
        private static float dropParamY = 0.3f;
        private static float dropParamZ = 0f;

        private int fonParamsLocation = -1;
        private int dropParamsLocation = -1;

        private int drop0Location = -1;
        private int drop1Location = -1;
        private int drop2Location = -1;

        /**
         * Default to zero until the matching setDrop method is called.
         */
        private static float drop0X,drop0Y,drop0Z;
        private static float drop1X,drop1Y,drop1Z;
        private static float drop2X,drop2Y,drop2Z;

        private int texCoordAttrib = -1;
        private int textureLocation = -1;
        private int meshColorLocation = -1;
        private int qualityLocation = -1;

        WaterProgram(){
            this(   ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_textured_water),
                    ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_textured_water_3drop));
        }
        WaterProgram(String vertexShader, String fragmentShader){
            super(vertexShader,fragmentShader,new String[]{"a_Position", "a_TexCoordinate"});
            fonParamsLocation = GLES20.glGetUniformLocation(programId, "u_Fon_Params");
            dropParamsLocation = GLES20.glGetUniformLocation(programId, "u_Drop_Params");
            drop0Location = GLES20.glGetUniformLocation(programId, "u_Drop0");
            drop1Location = GLES20.glGetUniformLocation(programId, "u_Drop1");
            drop2Location = GLES20.glGetUniformLocation(programId, "u_Drop2");
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            qualityLocation = GLES20.glGetUniformLocation(programId, "u_quality");
            texCoordAttrib = 1;
            programName = "ProgramWaterTextured3Drop";
        }

        /**
         * Only stores the values; nothing reaches GL until the next draw call.
         */
        static void setFonParams(float fonParamX, float fonParamY, float fonParamZ) {
            WaterProgram.fonParamX = fonParamX;
            WaterProgram.fonParamY = fonParamY;
            WaterProgram.fonParamZ = fonParamZ;
        }
        static void setDropParams(float dropParamX, float dropParamY, float dropParamZ) {
            WaterProgram.dropParamX = dropParamX;
            WaterProgram.dropParamY = dropParamY;
            WaterProgram.dropParamZ = dropParamZ;
        }
        static void setDrop0(float drop0X, float drop0Y, float drop0Z) {
            WaterProgram.drop0X = drop0X;
            WaterProgram.drop0Y = drop0Y;
            WaterProgram.drop0Z = drop0Z;
        }
        static void setDrop1(float drop1X, float drop1Y, float drop1Z) {
            WaterProgram.drop1X = drop1X;
            WaterProgram.drop1Y = drop1Y;
            WaterProgram.drop1Z = drop1Z;
        }
        static void setDrop2(float drop2X, float drop2Y, float drop2Z) {
            WaterProgram.drop2X = drop2X;
            WaterProgram.drop2Y = drop2Y;
            WaterProgram.drop2Z = drop2Z;
        }


        /**
         * Binds texture and first-mesh texture coordinates, uploads the five parameter vectors,
         * then draws the batch. The quality uniform is not set here.
         */
        @Override
        public void drawBatch(SparseArray<MeshBase> meshBaseList) {
            if(meshBaseList.size()>0) {
                if(meshBaseList.valueAt(0).model.meshes.isEmpty())
                    return;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.valueAt(0).texture.getTextureId());
                GLES20.glUniform1i(textureLocation, 0);
                bindTextureCoords(meshBaseList.valueAt(0).model.meshes.get(0), texCoordAttrib);
                GLES20.glUniform3f(fonParamsLocation, fonParamX, fonParamY,fonParamZ);
                GLES20.glUniform3f(dropParamsLocation, dropParamX, dropParamY,dropParamZ);
                GLES20.glUniform3f(drop0Location, drop0X, drop0Y,drop0Z);
                GLES20.glUniform3f(drop1Location, drop1X, drop1Y,drop1Z);
                GLES20.glUniform3f(drop2Location, drop2X, drop2Y,drop2Z);
                super.drawBatch(meshBaseList);
                GLES20.glDisableVertexAttribArray(texCoordAttrib);
            }
        }


        /**
         * Unlike the other programs, there is no loaded or empty-mesh check here, and model.color
         * must be non-null. The texture coordinates come from the item's selected mesh.
         */
        @Override
        public void draw(MeshBase meshBase) {
            GLES20.glUniform3f(fonParamsLocation, fonParamX, fonParamY,fonParamZ);
            GLES20.glUniform3f(dropParamsLocation, dropParamX, dropParamY,dropParamZ);
            GLES20.glUniform3f(drop0Location, drop0X, drop0Y,drop0Z);
            GLES20.glUniform3f(drop1Location, drop1X, drop1Y,drop1Z);
            GLES20.glUniform3f(drop2Location, drop2X, drop2Y,drop2Z);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBase.texture.getTextureId());
            GLES20.glUniform1i(textureLocation, 0);
            bindTextureCoords(meshBase.model.meshes.get(meshBase.meshIndex), texCoordAttrib);
            // Uploads the model's colour and caches it. drawVertexes then overwrites it with the
            // item's colour (or white) whenever that differs from the cached reference.
            GLES20.glUniform4f(meshColorLocation, meshBase.model.color[0], meshBase.model.color[1], meshBase.model.color[2], meshBase.model.color[3]);
            lastMeshColor = meshBase.model.color;
            super.draw(meshBase);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }
        /**
         * The only path that uploads u_quality, read from MeshRenderer.fpsCounter.quality; draw
         * and drawBatch reuse whatever value was last set.
         */
        @Override
        public void drawList(List<MeshBase> meshBaseList) {
            if(meshBaseList.isEmpty())
                return;
            if(meshBaseList.get(0).model.meshes.isEmpty())
                return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Set the active texture unit to texture unit 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meshBaseList.get(0).texture.getTextureId());
            GLES20.glUniform1i(textureLocation, 0);
            bindTextureCoords(meshBaseList.get(0).model.meshes.get(0), texCoordAttrib);
            GLES20.glUniform3f(fonParamsLocation, fonParamX, fonParamY,fonParamZ);
            GLES20.glUniform3f(dropParamsLocation, dropParamX, dropParamY,dropParamZ);
            GLES20.glUniform3f(drop0Location, drop0X, drop0Y,drop0Z);
            GLES20.glUniform3f(drop1Location, drop1X, drop1Y,drop1Z);
            GLES20.glUniform3f(drop2Location, drop2X, drop2Y,drop2Z);
            GLES20.glUniform1f(qualityLocation, MeshRenderer.fpsCounter.quality);
            super.drawList(meshBaseList);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);

        }
        /**
         * Reference cache shared with draw(), which seeds it with the model colour.
         */
        float[] lastMeshColor;
        @Override
        void drawVertexes(MeshBase meshBase) {
            if (meshBase.model.meshes.size() <= meshBase.meshIndex)
                return;
            if(lastMeshColor!=meshBase.color) {
                if(meshBase.color!=null) {
                    GLES20.glUniform4f(meshColorLocation, meshBase.color[0], meshBase.color[1], meshBase.color[2], meshBase.color[3]);
                    lastMeshColor=meshBase.color;
                }else{
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                    lastMeshColor=whiteColor;
                }
            }
            super.drawVertexes(meshBase);
        }
    }
    /**
     * Draws text as GL_POINTS, one point per three-float position, with a point size, colour,
     * texture and a time value cycling once per second. It can read positions from a GPU buffer or
     * a client buffer.
     */
    static class AnimatedTextProgram extends ShaderProgram {
        AnimatedTextProgram() {
            this(ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.vertex_shader_animated_text), ShaderSource.readRawResource(MyApplication.getAppContext(), R.raw.fragment_shader_animated_text));
        }
        AnimatedTextProgram(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader, new String[]{"aPosition"});
            // glUseProgram is called directly here; currentProgram is not changed by this
            // constructor.
            GLES20.glUseProgram(programId);
        }
        /**
         * These initialisers run after the super constructor has set programId, so the lookups use
         * the linked program.
         */
        private int pointSizeLocation = GLES20.glGetUniformLocation(programId, "uPointSize");
        private int timeLocation = GLES20.glGetUniformLocation(programId, "uTime");
        private int textureLocation = GLES20.glGetUniformLocation(programId, "uTexture");
        private int colorLocation = GLES20.glGetUniformLocation(programId, "uColor");
        /**
         * Matches aPosition, the only name passed to createProgram.
         */
        private int textPositionAttrib = 0;
        /**
         * Expects textBufferObject to hold textLenght positions of three floats each. When
         * depthEnabled is false, depth testing is turned off for this draw and turned back on
         * afterwards, so it ends enabled either way.
         */
        public void drawText(int textLenght, int textBufferObject, DisplayConfig.MeshMaterial textTexture, float[] textColor, float[] modelMatrix, float[] viewProjectionMatrix, boolean depthEnabled, float textSize) {
            if(!depthEnabled)GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textTexture.getTextureId());
            // The buffer is bound only while the pointer is set; the attribute keeps it after the
            // unbind.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textBufferObject);
            GLES20.glEnableVertexAttribArray(textPositionAttrib);
            GLES20.glVertexAttribPointer(textPositionAttrib, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glUniform1f(pointSizeLocation, textSize);
            GLES20.glUniform4f(colorLocation, textColor[0], textColor[1], textColor[2], textColor[3]);
            // Fraction of the current second: an uptime of 12345 ms gives 345 / 1000 = 0.345, and
            // the value wraps back to 0 each second.
            GLES20.glUniform1f(timeLocation, (SystemClock.uptimeMillis() % 1000L) / 1000f);
            GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, viewProjectionMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, textLenght);
            GLES20.glDisableVertexAttribArray(textPositionAttrib);
            if(!depthEnabled)GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
        /**
         * Client-buffer variant of drawText; it also sets the sampler to unit 0, which drawText
         * leaves as it was.
         */
        public void drawTextBuffer(int textLenght, Buffer textBuffer, DisplayConfig.MeshMaterial textTexture, float[] textColor, float[] modelMatrix, float[] viewProjectionMatrix, boolean depthEnabled, float textSize) {
            if(!depthEnabled)GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textTexture.getTextureId());
            // The pointer starts at the buffer's current position, so it is rewound to read from
            // the first point.
            textBuffer.position(0);
            GLES20.glEnableVertexAttribArray(textPositionAttrib);
            GLES20.glVertexAttribPointer(textPositionAttrib, 3, GLES20.GL_FLOAT, false, 0, textBuffer);
            GLES20.glUniform1f(pointSizeLocation, textSize);
            GLES20.glUniform4f(colorLocation, textColor[0], textColor[1], textColor[2], textColor[3]);
            GLES20.glUniform1i(textureLocation, 0);
            GLES20.glUniform1f(timeLocation, (SystemClock.uptimeMillis() % 1000L) / 1000f);
            GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, viewProjectionMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, textLenght);
            GLES20.glDisableVertexAttribArray(textPositionAttrib);
            if(!depthEnabled)GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    /**
     * Base program: compiles and links the two sources, caches the position index and matrix
     * uniform locations, and provides the draw paths subclasses extend. Every draw path binds
     * positions for one mesh, uploads matrices, calls drawVertexes and disables positions.
     */
    public abstract static class ShaderProgram {
        String programName;
        int programId;
        int positionAttrib;
        int modelMatrixLocation;
        int viewProjectionLocation;
        /**
         * Static and shared by all programs; cameraMatrix is the view-projection that draw,
         * drawBatch and drawList upload.
         */
        static float[] viewMatrix = new float[16], projectionMatrix = new float[16], cameraMatrix = new float[16];
        /**
         * Reset to -1 on every activation.
         */
        int lastBoundId = -1;
        ShaderProgram(String vertextShaderSource, String fragmentShaderSource, String[] attributes) {
            // With a missing source no program is built, and programId and the locations keep
            // their default 0.
            if (vertextShaderSource == null || fragmentShaderSource == null)
                return;
            int vertexShader=ShaderCompiler.compileShader(GLES20.GL_VERTEX_SHADER, vertextShaderSource);
            int fragmentShader=ShaderCompiler.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            programId = ShaderCompiler.createProgram(vertexShader, fragmentShader, attributes);
            positionAttrib=0;
            // Looked up by this exact name, which must match the uniform declared in the vertex
            // shader source.
            viewProjectionLocation=GLES20.glGetUniformLocation(programId, "u_mViewProectionMatrix");
            modelMatrixLocation=GLES20.glGetUniformLocation(programId, "u_ModelMatrix");
            // Reads and logs one pending GL error flag, which also clears it.
            int re=GLES20.glGetError();
            Log.d("GLES","glGetAttribLocation.error:"+re);
        }
        /**
         * glUseProgram is skipped when this program is already current, but subclass overrides
         * still run their extra uploads each time.
         */
        public void activate() {
            if (currentProgram != this) GLES20.glUseProgram(programId);
            currentProgram = this;
            lastBoundId = -1;
        }
        /**
         * Draws the items of a SparseArray in index order with one vertex binding, taken from the
         * first item's mesh. The whole batch is skipped if the first item's model is not loaded.
         */
        public void drawBatch(SparseArray<MeshBase> meshBaseList) {
            if(meshBaseList.size()>0) {
                if(!meshBaseList.valueAt(0).model.loaded)
                    return;
                bindVertexCoords(meshBaseList.valueAt(0).model.meshes.get(meshBaseList.valueAt(0).meshIndex));
                // View-projection is taken from cameraMatrix here, not viewProjectionMatrix, so
                // each modelMatrix carries the rest of the transform.
                GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, cameraMatrix, 0);
                for (int i=0;i<meshBaseList.size();i++) {
                    MeshBase meshBase = meshBaseList.valueAt(i);
                    // Only items with the first item's meshIndex are drawn, since only that mesh's
                    // positions are bound. For meshIndex values 2, 2, 5, 2, items 0, 1 and 3 are
                    // drawn and the one with 5 is skipped.
                    if(meshBaseList.valueAt(0).meshIndex == meshBase.meshIndex) {
                        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, meshBase.modelMatrix, 0);
                        drawVertexes(meshBase);
                    }
                }
                GLES20.glDisableVertexAttribArray(positionAttrib);
            }
        }
        /**
         * Single-item path using the item's selected mesh, its model matrix and cameraMatrix.
         */
        public void draw(MeshBase meshBase) {
            bindVertexCoords(meshBase.model.meshes.get(meshBase.meshIndex));
            GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, meshBase.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, cameraMatrix, 0);
            drawVertexes(meshBase);
            GLES20.glDisableVertexAttribArray(positionAttrib);
        }
        /**
         * Same as draw, but the caller's matrix is uploaded as view-projection instead of
         * cameraMatrix.
         */
        public void drawWithMatrix(MeshBase meshBase, float[] matrix) {
            bindVertexCoords(meshBase.model.meshes.get(meshBase.meshIndex));
            GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, meshBase.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, matrix, 0);
            drawVertexes(meshBase);
            GLES20.glDisableVertexAttribArray(positionAttrib);
        }
        /**
         * Binds the first item's mesh for every item and has no empty-list check, so callers must
         * pass a non-empty list. Each item's own vertex count and model matrix are still used.
         */
        public void drawList(List<MeshBase> meshBaseList) {
            bindVertexCoords(meshBaseList.get(0).model.meshes.get(meshBaseList.get(0).meshIndex));
            GLES20.glUniformMatrix4fv(viewProjectionLocation, 1, false, cameraMatrix, 0);
            for (MeshBase meshBase : meshBaseList) {
                GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, meshBase.modelMatrix, 0);
                drawVertexes(meshBase);
            }
            GLES20.glDisableVertexAttribArray(positionAttrib);
        }
        /**
         * Draws the selected mesh's vertex count as triangles from index 0, so that count should
         * be a multiple of 3.
         */
        void drawVertexes(MeshBase meshBase) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, meshBase.model.meshes.get(meshBase.meshIndex).vertexes);
        }
    }
}
