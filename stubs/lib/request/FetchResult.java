// Stand-in for androidx.core.provider.FontRequestWorker.TypefaceResult (package-private class):
// code = mResult (0 on success), value = mTypeface.
package request;

import android.graphics.Typeface;

public final class FetchResult {
    public int code;
    public Typeface value;
}
