package com.midero.mohmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that on tablets adjusts the column count to the RecyclerView width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count asked for through the constructor or setSpanCount. The computed count
     * is set on the superclass only, so each recomputation starts from the count asked for.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * On tablets, picks the span count (from the given one up to eight more) whose column width
     * is closest to the screen width divided by the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return spanCount;
        // A width of 0 means layout has not happened yet; the requested count is kept until the
        // global-layout callback recomputes it.
        if (recyclerView.getWidth() == 0) {
            //wait for view layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // Target column width: for example, a 1200 px screen with 3 spans gives 400 px.
                int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                //compute column count according to the view width and the screen's column width
                int smallestDifference = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;
                int span = spanCount;
                // Tries the requested count plus 0 to 8. For example, an 1800 px view with a 400
                // px target gives differences of 200 at 3 spans, 50 at 4 and 40 at 5, then 100 at
                // 6; the loop stops as the difference grows and picks 5.
                for (int i = 0; i < 9; i++) {
                    int currentSpanCount = spanCount + i;
                    int difference = Math.abs(recyclerViewWidth / currentSpanCount - targetColumnWidth);
                    if (difference < smallestDifference) {
                        smallestDifference = difference;
                        span = currentSpanCount;
                    } else if (difference > previousDifference)
                        break;
                    previousDifference = difference;
                }
                return span;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the layout manager does not keep a detached view alive.
        this.recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the view has been laid out.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The older method name is the only one available before Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener was removed first, so this runs once; setSpanCount can trigger another
            // layout.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
