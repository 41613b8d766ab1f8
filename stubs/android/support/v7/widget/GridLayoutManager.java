/*
 * Stand-in for the support library's GridLayoutManager, which no reachable registry serves. Only
 * the members that the app calls: the constructor sets the span count through setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * Unlike the library, which throws on a count below 1, this stub accepts any value.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
