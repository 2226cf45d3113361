package com.selrarel.cinderellarun.mesh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.selrarel.cinderellarun.MyApplication;

/**
 * Texture manager. Materials are inner classes, created as
 * {@code textures.new DrawableMaterial(R.drawable.x)}, and upload themselves lazily on the GL
 * thread the first time their id is asked for.
 */
public class DisplayConfig {

    public abstract class MeshMaterial {
        /**
         * Largest allowed side in pixels for bitmaps the material makes itself; 0 means no cap.
         * Larger bitmaps are scaled down keeping proportions, e.g. 1024×512 with 256 gives
         * 256×128.
         */
        public int maxSize;
        public Bitmap.Config config = Bitmap.Config.ARGB_8888;
        int textureId;
        /**
         * Tracked separately because glGenTextures may hand back 0 as a valid id.
         */
        boolean loaded;
        int minFilter = GLES20.GL_LINEAR;
        int magFilter = GLES20.GL_LINEAR;
        /**
         * False when the bitmap was handed in by a caller: maxSize is then not applied.
         */
        boolean ownsBitmap = true;
        /**
         * Whether the bitmap from createBitmap is recycled once uploaded.
         */
        boolean recycleAfterUpload = true;

        /**
         * Returns null when no bitmap can be made; getTextureId then returns 0 and tries again on
         * the next call.
         */
        abstract Bitmap createBitmap();

        /**
         * Must run on the GL thread. Loads on first use and returns the cached id afterwards.
         * Wraps with GL_REPEAT on both axes so tiled textures repeat. Leaves the texture bound.
         */
        public int getTextureId() {
            if (loaded) {
                return textureId;
            }
            Bitmap bitmap = createBitmap();
            if (bitmap == null) {
                return 0;
            }
            if (ownsBitmap && maxSize > 0 && (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)) {
                int width;
                int height;
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    width = maxSize;
                    height = Math.max(1, bitmap.getHeight() * maxSize / bitmap.getWidth());
                } else {
                    height = maxSize;
                    width = Math.max(1, bitmap.getWidth() * maxSize / bitmap.getHeight());
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            if (recycleAfterUpload) {
                bitmap.recycle();
            }
            loaded = true;
            return textureId;
        }

        /**
         * Deletes the GL texture, if one was made. A later getTextureId loads it again.
         */
        public void release() {
            if (loaded) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                loaded = false;
                textureId = 0;
            }
        }
    }

    /**
     * A drawable resource, decoded unscaled (no density scaling) in the material's config.
     */
    public class DrawableMaterial extends MeshMaterial {
        private final int resId;

        public DrawableMaterial(int resId) {
            this.resId = resId;
        }

        /**
         * Filters are GL constants, e.g. 9728 (GL_NEAREST).
         */
        public DrawableMaterial(int resId, int minFilter, int magFilter) {
            this.resId = resId;
            this.minFilter = minFilter;
            this.magFilter = magFilter;
        }

        @Override
        Bitmap createBitmap() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), resId, options);
        }
    }

    /**
     * A text label rendered bitmapHeight pixels high and aspectMult times that wide.
     */
    public class TextTexture extends MeshMaterial {
        private final String text;
        private final int color;
        private final int bitmapHeight;
        private final int aspectMult;

        /**
         * Writes the label's width/height ratio (the measured aspect rounded up, at least 1) to
         * aspectOut[0], so callers can size the label without stretching.
         */
        public TextTexture(String text, int fontSize, int color, float[] aspectOut, int bitmapHeight) {
            this.text = text;
            this.color = color;
            this.bitmapHeight = bitmapHeight;
            this.aspectMult = Math.max(1, (int) Math.ceil(MeshRenderer.measureTextAspect(text, fontSize)));
            aspectOut[0] = aspectMult;
        }

        @Override
        Bitmap createBitmap() {
            return MeshRenderer.renderText(text, bitmapHeight, color, null, aspectMult, config);
        }
    }

    /**
     * A caller's bitmap, uploaded as is (maxSize does not apply). It is recycled after upload only
     * when asked, so the caller may keep drawing on it or reading it.
     */
    public class BitmapTexture extends MeshMaterial {
        private final Bitmap bitmap;

        public BitmapTexture(Bitmap bitmap) {
            this(bitmap, false);
        }

        public BitmapTexture(Bitmap bitmap, boolean recycleAfterUpload) {
            this.bitmap = bitmap;
            this.ownsBitmap = false;
            this.recycleAfterUpload = recycleAfterUpload;
        }

        @Override
        Bitmap createBitmap() {
            return bitmap;
        }
    }
}
