// Stand-in for androidx.loader.app.LoaderManagerImpl.LoaderViewModel (package-private class), the
// ViewModel a loader manager keeps across configuration changes.
package retained;

import androidx.lifecycle.ViewModel;

public class RetainedViewModel extends ViewModel {
}
