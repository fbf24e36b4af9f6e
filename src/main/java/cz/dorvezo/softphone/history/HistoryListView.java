/*
 * Drives incremental loading of the history list. The view listens to its own scroll events, and
 * when the user's scrolling reaches the last row it calls the LoadStreamsListener once. mLoading
 * blocks further requests until the owner calls finishLoading after adding rows. mScrollState,
 * kept by onScrollStateChanged, tells user scrolling apart from layout passes.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * The history list. When the user scrolls to its end it asks its listener for more rows, once
 * until finishLoading.
 */
public class HistoryListView extends ExpandableListView implements AbsListView.OnScrollListener {

    public interface LoadStreamsListener {
        void loadStreams();
    }

    private LoadStreamsListener mLoadStreamsListener;
    private boolean mLoading;
    private int mScrollState = SCROLL_STATE_IDLE;

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own scroll listener; a later setOnScrollListener call would replace it
        // and stop loading.
        setOnScrollListener(this);
    }

    public void setLoadStreamsListener(LoadStreamsListener listener) {
        mLoadStreamsListener = listener;
    }

    public void finishLoading() {
        mLoading = false;
    }

    /**
     * Expands at once through expandGroup and passes its result on; collapsing below works the
     * same way.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        return collapseGroup(groupPos);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Layout passes report scrolls too; only the user's own scrolling loads more.
        if (mScrollState != SCROLL_STATE_IDLE && !mLoading && mLoadStreamsListener != null
                && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the call, so a scroll event during loadStreams does not request again.
            // Example: first row 40, 10 visible and 50 in total reaches the end and loads.
            mLoading = true;
            mLoadStreamsListener.loadStreams();
        }
    }
}
