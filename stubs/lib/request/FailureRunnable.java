// Stand-in for androidx.core.provider.CallbackWithHandler$2 (package-private): tells the callback
// the request failed, with its reason code.
package request;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class FailureRunnable implements Runnable {
    private final FontRequestCallback callback;
    private final int reason;

    public FailureRunnable(FontRequestCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
