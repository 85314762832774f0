/*
 * Picks the grid's column count from the RecyclerView's laid-out width. On large screens it tries
 * the given count and up to eight more, keeping the one whose column width is nearest the screen
 * width divided by the given count; on other screens the given count stands. The count is computed
 * on attach, and if the view has no width yet, a one-shot layout listener recomputes it after
 * layout. setSpanCount is overridden to remember the last applied count, which becomes the
 * starting count of each later computation.
 */
package com.calrimex.djanjingbanget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak, so a detached view isn't kept alive; it is empty until attach and cleared on detach,
     * when computeSpanCount just returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    static final int maxAdditionalColumns = 8;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null)
            return defaultSpanCount;

        if (view.getWidth() == 0) {
            // Not laid out yet: recompute once the view has a width.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(view));
            return defaultSpanCount;

        } else {
            Context context = view.getContext();

            if (ScreenUtils.isLargeScreen(context)) {
                int viewWidth = view.getWidth();
                int minColumnCount = defaultSpanCount;
                int appWidth = ScreenUtils.getScreenWidth(context);
                // Example: screen 1200 px and default 2 give a reference of 600. For a view 1800
                // px wide, 2 columns give 900 (diff 300), 3 give 600 (diff 0), and 4 give 450
                // (diff 150, above the previous diff), so the loop stops and 3 is returned.
                int averageColumnWidth = appWidth / minColumnCount;
                int bestDiff = Integer.MAX_VALUE;
                int bestColumnCount = minColumnCount;
                int prevDiff = Integer.MAX_VALUE;
                // Pick the column count whose width is closest to the reference column width.
                for (int i = 0; i < maxAdditionalColumns + 1; i++) {
                    int columnCount = minColumnCount + i;
                    int columnWidth = viewWidth / columnCount;
                    int diff = columnWidth - averageColumnWidth;
                    diff = Math.abs(diff);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestColumnCount = columnCount;
                    } else {
                        // Column width only shrinks or stays the same as the count grows, so once
                        // diff rises the search stops early.
                        if (diff > prevDiff) {
                            break;
                        }
                    }
                    prevDiff = diff;
                }
                return bestColumnCount;
            } else {
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        this.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so onAttachedToWindow and the listener start the search from the last applied
        // count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it fires only once; it holds a strong
                // reference to the view until then.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
