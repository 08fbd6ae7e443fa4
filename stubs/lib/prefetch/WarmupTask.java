// Stand-in for a library class that the shrinker merged into app.core.ViewHelper(int) and whose
// original is not identified (the package name suggests recyclerview's GapWorker prefetch);
// app.core only constructs it and drops it.
package prefetch;

public final class WarmupTask {
}
