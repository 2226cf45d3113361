package promo;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for an ad network's promotion: no ad service can be reached here. load() makes the
 * promoted app's package name (system property promo.package) and a plain, mutable banner
 * bitmap in one solid colour, as a served promotion would hand them over.
 */
public class Promotion {
    public volatile String packageName;
    public volatile Bitmap banner;

    public void load() {
        packageName = System.getProperty("promo.package", "com.example.promoted");
        Bitmap bitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 60, 140));
        banner = bitmap;
    }

    public boolean isReady() {
        return banner != null;
    }
}
