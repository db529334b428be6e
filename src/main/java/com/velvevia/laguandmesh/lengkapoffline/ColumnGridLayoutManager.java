/*
 * A GridLayoutManager that, once its RecyclerView is attached and has a width, chooses a span
 * count for tablets by matching column widths to the screen width divided by the starting count;
 * on other devices the starting count is kept. If the view has no width yet, a one-shot
 * global-layout listener repeats the computation after layout. The spanCount field tracks values
 * passed to setSpanCount and is the starting point for each recomputation.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on tablets, adjusts the span count to the width of the
 * attached {@link RecyclerView}, picking the count whose column width is closest to the
 * screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * A weak reference, so the layout manager does not keep the view alive; it is cleared again on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recomputes on attach, using the last span count as the minimum.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries up to nine counts, from the minimum to the minimum plus eight, keeps the one with the
     * smallest width difference, and stops once the difference grows; the result is never below
     * the minimum. For example, with a screen of 1200 and a minimum of 3 the target is 400; a view
     * 1000 wide gives a difference of 67 at 3 columns and 150 at 4, so the method returns 3.
     */
    protected final int computeSpanCount(final int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet; recompute once the layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanRecalcListener(recyclerView));
            return minSpanCount;
        }
        Context context = recyclerView.getContext();
        if(ScreenUtils.isTablet(context)) {
            int initialColumnCount = minSpanCount;
            final int columnCountsToTry = 9;
            int initialColumnWidth =
                    ScreenUtils.getScreenWidth(context) / initialColumnCount;
            int lastDiff = Integer.MAX_VALUE;
            int lastColumnCount = initialColumnCount;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = 0; i < columnCountsToTry; i++) {
                int columnCount = initialColumnCount + i;
                int columnWidth = recyclerView.getWidth() / columnCount;
                int absDiff = Math.abs(columnWidth - initialColumnWidth);
                if (absDiff < lastDiff) {
                    lastColumnCount = columnCount;
                    lastDiff = absDiff;
                } else if (absDiff > previousDiff) {
                    return lastColumnCount;
                }
                previousDiff = absDiff;
            }
            return lastColumnCount;
        } else {
            return minSpanCount;
        }
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanRecalcListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once; before Jelly Bean the
                // older method name is used.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Recomputes from the outer spanCount now that the view has a width.
            layoutManager.setSpanCount(computeSpanCount(
                    ColumnGridLayoutManager.this.spanCount));
        }
    }
}
