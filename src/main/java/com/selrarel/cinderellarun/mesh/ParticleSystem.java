/*
 * Manages short-lived particles drawn with one shared texture through an AnimatedTextProgram. Each
 * Particle adds itself to the synchronized particles list when constructed and removes itself on
 * bad data or when its life runs out; update advances it and then draws it. Vertex data of count
 * random unit directions is built on the CPU, uploaded into a VBO on the first draw, and the CPU
 * copy is then released. SparkParticle caps GPU buffers at three shared VBOs, chosen after that by
 * the spark's y position.
 */
package com.selrarel.cinderellarun.mesh;

import android.opengl.GLES20;
import android.util.Log;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.R;
import com.selrarel.cinderellarun.Track;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

public class ParticleSystem {
    public final ArrayList<Particle> particles = new ArrayList<Particle>();
    DisplayConfig.MeshMaterial particleTexture;
    private MeshRenderer renderer;
    /**
     * VBO ids shared by all sparks; SparkParticle.uploadToGpu adds to this list only while it
     * holds fewer than three.
     */
    private ArrayList<Integer> sparkBuffers = new ArrayList<Integer>();
    private ArrayList<Integer> usedBuffers = new ArrayList<Integer>();
    private ShaderPrograms.AnimatedTextProgram particleRenderer;

    ParticleSystem(MeshRenderer renderer) {
        this.renderer = renderer;
        particleTexture = renderer.textures.new DrawableMaterial(Integer.valueOf(R.drawable.iskra), GLES20.GL_NEAREST, GLES20.GL_NEAREST);
        particleRenderer = new ShaderPrograms.AnimatedTextProgram();
    }

    abstract class Particle {
        FloatBuffer buffer;
        Integer vboId;
        float[] normals;
        /**
         * Number of points; setCount derives floatCount and byteSize from it.
         */
        int count;
        int floatCount;
        int byteSize;

        float[] transform;

        float scale;

        Particle() {
            // Registration happens before any field is set, and every change to the list locks the
            // list itself.
            synchronized (particles) {
                particles.add(this);
            }
        }

        FloatBuffer createBuffer(float[] buffer) {
            // A missing or wrongly sized array removes the particle from the list and returns
            // null.
            if (buffer == null || buffer.length != floatCount) {
                synchronized (particles) {
                    particles.remove(this);
                }
                return null;
            }
            try {
                this.buffer = ByteBuffer.allocateDirect(byteSize).order(
                        ByteOrder.nativeOrder()).asFloatBuffer();
                this.buffer.put(buffer);
                ((Buffer) this.buffer).position(0);
            } catch (Exception e) {
                MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(e, "createBuffer(float[] buffer)");
            }
            return this.buffer;
        }

        void uploadToGpu() {
            // Without valid CPU data the particle is removed and vboId stays null.
            if (buffer == null || buffer.capacity() != floatCount) {
                synchronized (particles) {
                    particles.remove(this);
                }
                return;
            }
            Log.e("Iskri", "loadFloatBufferToGL");
            final int buffers[] = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            vboId = buffers[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteSize, buffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            ((Buffer) buffer).clear();
            buffer = null;
        }

        void setCount(int count) {
            this.count = count;
            // Three floats per point and four bytes per float, e.g. 30 points give 90 floats and
            // 360 bytes.
            floatCount = this.count * 3;
            byteSize = floatCount * 4;
        }

        abstract void update();

        void unregister() {
            synchronized (particles) {
                particles.remove(this);
            }
        }

        void draw() {
            if (particleRenderer == null) {
                particleRenderer = new ShaderPrograms.AnimatedTextProgram();
            }
            particleRenderer.activate();
            // The upload happens lazily on the first draw, which runs on the GL thread.
            if (vboId == null) {
                uploadToGpu();
            }
            if (vboId != null) {
                particleRenderer.drawText(count, vboId, particleTexture, normals, transform, ShaderPrograms.ShaderProgram.cameraMatrix, true, scale);
            } else {
                particleRenderer.drawTextBuffer(count, buffer, particleTexture, normals, transform, ShaderPrograms.ShaderProgram.cameraMatrix, true, scale);
            }
        }

        Particle(int count) {
            this();
            setCount(count);
        }

        // Fills the buffer with random unit vectors.
        FloatBuffer createRandomBuffer() {
            float[] buffer = new float[floatCount];
            Random r = new Random();
            for (int i = 0; i < floatCount; i += 3) {
                buffer[i] = r.nextFloat() - 0.5f;
                buffer[i + 1] = r.nextFloat() - 0.5f;
                buffer[i + 2] = r.nextFloat() - 0.5f;
                // Random points in a cube are scaled onto the unit sphere; an exact zero vector is
                // left unchanged.
                float l = (float) Math.hypot(Math.hypot(buffer[i], buffer[i + 1]), buffer[i + 2]);
                if (l != 0) {
                    buffer[i] = buffer[i] / l;
                    buffer[i + 1] = buffer[i + 1] / l;
                    buffer[i + 2] = buffer[i + 2] / l;
                }
            }
            return createBuffer(buffer);
        }
    }

    private class TrailParticle extends Particle {

        float radius = 2.6f;
        float vSpeed = 0.05f;
        int lifeMax = 100;
        float growth = 0.08f;
        float vDeceleration = 0.002f;
        /**
         * Scale per remaining life step grows with screen size, e.g. 1920 + 1080 gives 3.
         */
        float lifeScale = (MyApplication.getMainActivity().getGlView().renderer.surfaceHeight + MyApplication.getMainActivity().getGlView().renderer.surfaceWidth) / 1000f;
        float x, y;
        float z;

        private TrailParticle(float x, float y, float z, float[] normals, int count) {
            super(count);
            this.x = x;
            this.y = y;
            this.z = z;
            transform = new float[16];
            this.normals = normals;
        }

        @Override
        void update() {
            radius += growth;

            this.vSpeed -= vDeceleration;
            z += vSpeed;
            scale = lifeScale * (lifeMax--);
            ShaderPrograms.setIdentity(transform);
            ShaderPrograms.translate(x, y, z, transform);
            ShaderPrograms.scale(radius, radius, radius, transform);

            draw();
            if (lifeMax <= 0) {
                unregister();
            }
        }

        @Override
        void unregister() {
            synchronized (particles) {
                particles.remove(this);
            }
        }
    }

    public class SparkParticle extends TrailParticle {
        public SparkParticle(float x, float y, float z, float[] normals) {
            // Sparks use 30 points and a smaller starting radius, and the lifeScale below gives 10
            // for a 1920×1080 surface.
            super(x, y, z, normals, 30);
            radius = 0.6f;
            vSpeed = 0.05f;
            lifeMax = 100;
            growth = 0.08f;
            vDeceleration = 0.002f;
            lifeScale = (MyApplication.getMainActivity().getGlView().renderer.surfaceHeight + MyApplication.getMainActivity().getGlView().renderer.surfaceWidth) / 300f;
        }

        public SparkParticle(Track.Bonus bonus) {
            // The spark starts at the bonus's x and y and at its bobbing height, with the bonus
            // colour passed as the normals array.
            this(bonus.position[0], bonus.position[1], SceneRenderer.bobOffset(bonus), bonus.color);
        }

        // Creates up to three GPU buffers, then reuses them.
        @Override
        void uploadToGpu() {
            if (sparkBuffers.size() < 3) {
                createRandomBuffer();
                super.uploadToGpu();
                if (vboId != null) {
                    sparkBuffers.add(vboId);
                }
            } else {
                // Once three buffers exist, no new data is generated; a spark reuses the buffer at
                // the integer part of |y| modulo 3, e.g. y -7.4 selects index 1.
                vboId = sparkBuffers.get((int) Math.abs(y) % sparkBuffers.size());
            }
        }
    }

}
