// Stand-in for androidx.core.provider.CallbackWithHandler$1 (package-private): hands the
// retrieved typeface to the callback.
package request;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class SuccessRunnable implements Runnable {
    private final FontRequestCallback callback;
    private final Typeface typeface;

    public SuccessRunnable(FontRequestCallback callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        callback.onTypefaceRetrieved(typeface);
    }
}
