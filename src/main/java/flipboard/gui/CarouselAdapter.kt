/*
 * Feeds a ViewPager one CarouselItemView per section. instantiateItem builds and binds the view
 * and adds it to the pager. The view itself is the page key, which isViewFromObject compares by
 * identity, and destroyItem removes the view again.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import flipboard.gui.section.item.CarouselItemView
import flipboard.model.ConfigSection

/** The carousel's pages: one CarouselItemView for each section. */
class CarouselAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {
    override fun getCount(): Int = sections.size

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        CarouselItemView(context).also {
            it.bind(sections[position])
            container.addView(it)
        }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }
}
