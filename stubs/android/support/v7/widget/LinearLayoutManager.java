// Stand-in for the support library's LinearLayoutManager (not served on Maven Central): the vertical layout of the
// RecyclerView stand-in, with only the members this app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Before setLayoutManager the position is dropped, while the library keeps it pending for
        // the next layout.
        if (recyclerView != null)
            recyclerView.listView.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        ListView list = recyclerView.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= list.getHeight() - list.getPaddingBottom())
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
