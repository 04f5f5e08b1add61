/*
 * Supplies ViewPager2 pages, one per category added through addCategory, each built as a posts
 * fragment from its position and category id. The id and title lists grow in step, so the page
 * count comes from titles while createFragment reads categoryIds by the same index.
 */
package app.adapters

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import feed.PostsFragment

class CategoryPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private val categoryIds = ArrayList<String>()
    private val titles = ArrayList<String>()
    val fragments = SparseArray<Fragment>()

    override fun getItemCount(): Int {
        return titles.size
    }

    override fun createFragment(position: Int): Fragment {
        val categoryId = categoryIds[position]
        val fragment = PostsFragment.factory.create(position, categoryId)

        // Each created page is kept by position so callers can reach it later; a second
        // createFragment for the same position replaces the stored entry.
        fragments.put(position, fragment)

        return fragment
    }

    /**
     * Add a new page to the pager
     */
    fun addCategory(categoryId: String, title: String) {
        this.categoryIds.add(categoryId)
        this.titles.add(title)
    }

    /**
     * Get title of a page
     */
    fun getTitle(position: Int) : CharSequence {
        return this.titles[position]
    }
}
