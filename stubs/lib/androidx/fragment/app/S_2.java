// Stand-in for androidx.fragment.app.FragmentManagerViewModel (package-private final class), the
// ViewModel that keeps a FragmentManager's retained state; S_2 is the name the shrunk code gives
// it. Only its constructor is used.
package androidx.fragment.app;

import androidx.lifecycle.ViewModel;

public final class S_2 extends ViewModel {

    public S_2(boolean stateAutomaticallySaved) {
    }
}
