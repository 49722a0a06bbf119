package mx.galrilix.radec.listeners;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled to its end. Subclasses fetch the page and append it
 * to the adapter.
 */
public abstract class RadecScrollListener implements AbsListView.OnScrollListener {

    private int mStartLoadingBeforeRows   = 1;// number of rows you want to reserve before pulling new items in.
    private int mItemsPerRow              = 1;  // number of items  each row
    private int previousTotalItemCount     = 0; //  total number of items in the data set after the last load
    /**
     * Starts true so that the first batch to appear counts as a finished load. This moves
     * currentPage from startPage to startPage + 1.
     */
    private boolean loading                  = true; // True if we are still waiting for the last set of data to load.
    // Sets the starting offset index of data you have loaded
    private int startingPageIndex          = 0;
    // The current offset index of data you have loaded
    private int currentPage                = startingPageIndex;

    public RadecScrollListener() {
        this(1,1,0);
    }
    public RadecScrollListener(int startLoadingBeforeRows) {
        this(startLoadingBeforeRows, 1 , 0);
    }

    public RadecScrollListener(int startLoadingBeforeRows, int itemsPerRow) {
        this(startLoadingBeforeRows, itemsPerRow , 0);
    }
    public RadecScrollListener(int startLoadingBeforeRows, int itemsPerRow, int startPage) {
        this.mStartLoadingBeforeRows = startLoadingBeforeRows;
        this.mItemsPerRow = itemsPerRow;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(
            AbsListView view,       // references to the ListView which scrolling event has happened
            int firstVisibleItem,   // the index (zero-based) of first visible item on the screen
            int visibleItemCount,   // the count of how many items are visible on the screen
            int totalItemCount) {   // the total number of items in the list
        // This is one past the last visible index. For example, first 20 plus 10 visible gives 30.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        // If the total item count shrank, assume the list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // After the list is emptied, loading is set again, so the next non-empty data counts
            // as a completed first load.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has  changed, if so we conclude it has finished loading and update the current page number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage += 1;
        }
        // If it isn’t currently loading, we check to see if we have reached the end of the list and need to load more data
        // through the onLoadMore method.
        if (!loading &&
                lastVisibleItem >= totalItemCount &&
                firstVisibleItem < totalItemCount &&
                lastVisibleItem >= (totalItemCount - (mItemsPerRow * this.mStartLoadingBeforeRows))) { // Test Row visibleItemCount from the bottom
            loading = true;
            // With startPage 0, after the first batch currentPage is 1 and page 2 is requested.
            onLoadMore(currentPage + 1);
        }
    }
    // Defines the process for actually loading more data based on page
    // Parameter page, the index number of the page of data to load.
    public abstract void onLoadMore(int page);
}
