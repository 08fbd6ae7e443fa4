// Stand-in for androidx.recyclerview.widget.ViewBoundsCheck.Callback (package-private interface).
package bounds;

import android.view.View;

public interface BoundsCallback {
    int getParentStart();

    int getParentEnd();

    View getChildAt(int index);

    int getChildStart(View view);

    int getChildEnd(View view);
}
