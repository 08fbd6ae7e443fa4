package text;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * String joins for file names, commands and preference keys, and frame adding for animations.
 */
public final class BannerNames {

    /** fileName("banner", 3, ".jpg") gives "banner3.jpg". */
    public static String fileName(String prefix, int number, String suffix) {
        return prefix + number + suffix;
    }

    public static String concat(String prefix, String text, String suffix) {
        return prefix + text + suffix;
    }

    public static String concatNumber(String prefix, int number, String suffix) {
        return prefix + number + suffix;
    }

    /** Adds the drawable resId as the next frame, shown for duration ms. */
    public static void add(Context context, int resId, AnimationDrawable animation, int duration) {
        animation.addFrame(AppCompatResources.getDrawable(context, resId), duration);
    }
}
