// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl$ActionModeCallbackWrapperV9$1
// (package-private anonymous listener): when the action mode view has faded out, it is hidden,
// its popup dismissed, its mode killed and the finished fade released.
package delegate;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import app.core.TypedHolder;

public final class AnimationEndListener extends ViewPropertyAnimatorListenerAdapter {
    private final TypedHolder holder;

    public AnimationEndListener(TypedHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationEnd(View view) {
        ActionModeHost host = (ActionModeHost) holder.secondary;
        host.modeView.setVisibility(View.GONE);
        if (host.popup != null) {
            host.popup.dismiss();
        }
        host.modeView.killMode();
        host.fadeAnimator.setListener(null);
        host.fadeAnimator = null;
    }
}
