// Stand-in for appcompat's DrawableUtils.fixDrawable (package-private), called by ServerExchange.
package tint;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for appcompat's package-private DrawableUtils.fixDrawable, which ServerExchange calls
 * before tinting. In appcompat it only works around a drawable bug of API 21; on the levels this
 * app runs on it leaves the drawable as it is, and so does this.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static void prepareDrawable(Drawable drawable) {
    }
}
