// Stand-in for androidx.recyclerview.widget.ViewBoundsCheck.BoundFlags (package-private class):
// mRvStart, mRvEnd, mChildStart, mChildEnd, mBoundFlags and boundsMatch().
package bounds;

public final class BoundFlags {
    public int parentStart;
    public int parentEnd;
    public int childStart;
    public int childEnd;
    public int flags;

    /**
     * Each 4-bit group of flags (child start vs parent start, child start vs parent end, child end
     * vs parent start, child end vs parent end) holds the accepted outcomes, 1 greater, 2 equal,
     * 4 less; an empty group accepts any outcome.
     */
    public boolean matches() {
        return matches(0, childStart, parentStart) && matches(4, childStart, parentEnd)
                && matches(8, childEnd, parentStart) && matches(12, childEnd, parentEnd);
    }

    private boolean matches(int shift, int child, int parent) {
        int group = (flags >> shift) & 7;
        int outcome = child > parent ? 1 : child == parent ? 2 : 4;
        return group == 0 || (group & outcome) != 0;
    }
}
