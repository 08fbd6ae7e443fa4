// Stand-in for a library interface that the shrinker merged into app.core.ViewHelper and whose
// original is not identified; app.core calls no member of it, so it has none.
package delegate;

public interface DelegateHook {
}
