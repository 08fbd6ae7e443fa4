// Stand-in for androidx.emoji2.viewsintegration.EmojiEditableFactory (package-private class):
// sInstance, INSTANCE_LOCK. It builds editables as Editable.Factory does.
package emoji;

import android.text.Editable;

public final class SpanEditableFactory extends Editable.Factory {
    public static final Object LOCK = new Object();
    public static volatile SpanEditableFactory instance;
}
