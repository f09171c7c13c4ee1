/*
 * Stand-in for the support library's LinearLayoutManager (not served by any registry): the
 * members the app calls, on the vertical list of the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Unattached: throws, unlike the library.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView.firstCompletelyVisibleRow();
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToRow(position);
    }
}
