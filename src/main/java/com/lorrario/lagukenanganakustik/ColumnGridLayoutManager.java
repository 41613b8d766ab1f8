/*
 * Grid layout manager that, on large screens, raises the span count so that columns in the
 * RecyclerView stay close to the width they would have if the full screen width were split into
 * the configured number of spans. The count is recalculated each time the manager is attached to a
 * window. If the view has no width yet, a one-shot global-layout listener recalculates once layout
 * is done. The RecyclerView is held only weakly and forgotten on detach.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the number of spans to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the manager from holding a detached view alive; while it is empty,
     * calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Kept in step by the setSpanCount override and used as the starting count for each
     * recalculation.
     */
    protected int spanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; the older removal method is
            // used below API 16, where the newer one does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context,
                                   int numSpans) {
        super(context, numSpans);
    }

    /**
     * Tries counts from numSpans up to numSpans + 8 and keeps the one whose column width is
     * closest to screen width / numSpans. Example: screen 1200, numSpans 2, view 1800 gives a
     * target of 600; 2 spans differ by 300, 3 by 0, 4 by 150, so the loop stops and returns 3.
     */
    protected final int calculateSpanCount(int numSpans) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return numSpans;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        Context context = recyclerView.getContext();
        int bestSpanCount = numSpans;

        // With no width yet, the count stays at numSpans until the listener runs after layout.
        if (recyclerViewWidth == 0) {
            // Not laid out yet; recalculate once the view has a width.
            ViewTreeObserver viewTree = recyclerView.getViewTreeObserver();
            viewTree.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        }
        else if (DisplayUtils.isLargeScreen(context)) {
            int minDiff = Integer.MAX_VALUE;
            int targetColumnWidth = DisplayUtils.getScreenWidth(context)/numSpans;

            int prevDiff = Integer.MAX_VALUE;

            for (int extraSpans = 0;
                 extraSpans < 9;
                 extraSpans++) {

                int newSpanCount = numSpans + extraSpans;

                int diff = Math.abs((recyclerViewWidth/newSpanCount) - targetColumnWidth);

                // Save this value if it's the best one so far.
                if (diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = newSpanCount;
                }
                // If the following value is not the best one so far,
                //  then the last set probably is.
                else if (diff > prevDiff) {
                    break;
                }

                prevDiff = diff;
            }
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        this.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
