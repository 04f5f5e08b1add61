/*
 * Asks for the next page when a scrolled list nears its end. A loading flag holds back repeat
 * requests until the adapter's item count grows past the last total seen.
 */
package app.talnoria

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) :
        RecyclerView.OnScrollListener() {

    companion object {
        private const val minTotalItems = 20
        private const val visibleThreshold = 5
    }

    private var previousTotal = 0
    private var loading = true
    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var currentPage = 1

    abstract fun onLoadMore(page: Int)

    /**
     * Leaves loading as it is. With previousTotal back at 0, the next scroll over a list of 20 or
     * more items clears it.
     */
    fun reset() {
        this.currentPage = 1
        this.previousTotal = 0
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = layoutManager.itemCount
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // Lists under 20 items never trigger a load.
        if(totalItemCount < minTotalItems) return

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }
        }

        // For example, with 20 items, 8 on screen and the first visible at 7, 20 - 8 = 12 <= 7 +
        // 5, so page 2 is requested. If that page adds no items, loading stays true and no further
        // loads come until reset.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            currentPage++
            onLoadMore(currentPage)

            loading = true
        }

    }
}
