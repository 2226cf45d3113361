package com.selrarel.cinderellarun.mesh;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Indexed model data stored as shorts, turned into flat (non-indexed) float arrays by
 * createArrays and then into buffers for drawing with glDrawArrays.
 */
public class Mesh {

    /**
     * Values of one kind: type 0 positions (xyz), 1 normals (xyz), 2 texture coordinates (uv).
     * A mesh may keep all values of a type in one part or spread them over many; parts of the
     * same type are joined in list order before indices are resolved.
     */
    public class MeshPart {
        public int type;
        public short[] val;
    }

    /**
     * Nine shorts per triangle: three position indices, three normal indices and three texture
     * indices, one of each per corner.
     */
    public class IndexBuffer {
        public short[] val;
    }

    public ArrayList<MeshPart> containers = new ArrayList<>();
    public ArrayList<IndexBuffer> trianglesContainers = new ArrayList<>();
    /**
     * Stored positions are divided by this, e.g. 30000 with a scale of 60000 becomes 0.5.
     */
    public float containersScale = 1;
    /**
     * Stored texture coordinates are divided by this.
     */
    public float textureScale = 1;

    public float[] vertices;
    public float[] normalVertices;
    public float[] textureVertices;
    /**
     * Number of corners (three per triangle), the count passed to glDrawArrays.
     */
    public int vertexes;

    public FloatBuffer mVertexCoords;
    public FloatBuffer mNormalCoords;
    public FloatBuffer mTextureCoords;

    /**
     * GL buffer ids for positions, normals and texture coordinates, in that order. Null until the
     * loader generates them on the GL thread.
     */
    public int[] gpuBufferIds;

    /**
     * Model subclasses add their parts first and then call this. Normals are made unit length; a
     * zero normal stays zero.
     */
    public void createArrays() {
        short[] positions = joinParts(0);
        short[] normals = joinParts(1);
        short[] uvs = joinParts(2);

        int corners = 0;
        for (IndexBuffer indexBuffer : trianglesContainers) {
            corners += indexBuffer.val.length / 9 * 3;
        }
        vertices = new float[corners * 3];
        normalVertices = new float[corners * 3];
        textureVertices = new float[corners * 2];
        vertexes = corners;

        int corner = 0;
        for (IndexBuffer indexBuffer : trianglesContainers) {
            short[] val = indexBuffer.val;
            for (int t = 0; t + 9 <= val.length; t += 9) {
                for (int c = 0; c < 3; c++) {
                    int v = val[t + c] * 3;
                    int n = val[t + 3 + c] * 3;
                    int uv = val[t + 6 + c] * 2;

                    vertices[corner * 3] = positions[v] / containersScale;
                    vertices[corner * 3 + 1] = positions[v + 1] / containersScale;
                    vertices[corner * 3 + 2] = positions[v + 2] / containersScale;

                    float nx = normals[n];
                    float ny = normals[n + 1];
                    float nz = normals[n + 2];
                    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    if (length > 0) {
                        nx /= length;
                        ny /= length;
                        nz /= length;
                    }
                    normalVertices[corner * 3] = nx;
                    normalVertices[corner * 3 + 1] = ny;
                    normalVertices[corner * 3 + 2] = nz;

                    textureVertices[corner * 2] = uvs[uv] / textureScale;
                    textureVertices[corner * 2 + 1] = uvs[uv + 1] / textureScale;
                    corner++;
                }
            }
        }
    }

    /**
     * All values of the given type, parts concatenated in list order.
     */
    private short[] joinParts(int type) {
        int length = 0;
        for (MeshPart part : containers) {
            if (part.type == type) {
                length += part.val.length;
            }
        }
        short[] result = new short[length];
        int offset = 0;
        for (MeshPart part : containers) {
            if (part.type == type) {
                System.arraycopy(part.val, 0, result, offset, part.val.length);
                offset += part.val.length;
            }
        }
        return result;
    }

    /**
     * Scales the position arrays in place, per axis. Normals and texture coordinates are left
     * alone.
     */
    public static void preScale(Mesh mesh, float[] scale) {
        for (int i = 0; i < mesh.vertices.length; i += 3) {
            mesh.vertices[i] *= scale[0];
            mesh.vertices[i + 1] *= scale[1];
            mesh.vertices[i + 2] *= scale[2];
        }
    }

    /**
     * Copies the three arrays into direct, native-order buffers positioned at 0.
     */
    public void createFloatBuffers() {
        mVertexCoords = toFloatBuffer(vertices);
        mNormalCoords = toFloatBuffer(normalVertices);
        mTextureCoords = toFloatBuffer(textureVertices);
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Must run on the GL thread. Leaves GL_ARRAY_BUFFER unbound.
     */
    public void createVBO(int vertexBuffer, int normalBuffer, int textureBuffer) {
        upload(vertexBuffer, mVertexCoords);
        upload(normalBuffer, mNormalCoords);
        upload(textureBuffer, mTextureCoords);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private static void upload(int bufferId, FloatBuffer data) {
        // glBufferData reads from the buffer's current position.
        data.rewind();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW);
    }
}
