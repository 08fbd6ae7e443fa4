// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl (package-private class) and the
// package-private fields its ActionModeCallbackWrapperV9 uses: mActionModePopup, mWindow,
// mShowActionModePopup, mActionModeView, mFadeAnim, mAppCompatCallback, mActionMode, mSubDecor.
package delegate;

import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.view.ViewPropertyAnimatorCompat;

public class ActionModeHost {
    public PopupWindow popup;
    public Window window;
    public Runnable showPopupRunnable;
    public ActionBarContextView modeView;
    public ViewPropertyAnimatorCompat fadeAnimator;
    public AppCompatCallback callback;
    public ActionMode actionMode;
    public ViewGroup contentRoot;

    /**
     * Stands for updateBackInvokedCallbackState() of later appcompat versions; appcompat 1.3.1
     * has no such state, so there is nothing to refresh.
     */
    public void refreshState() {
    }
}
