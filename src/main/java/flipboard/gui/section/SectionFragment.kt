/*
 * Hosts a section's pages in a vertical flip view. onCreateView builds the flip view and a
 * Paginator, each page the Paginator adds becomes a view chosen by viewFor, and the active page is
 * refreshed after flips and page changes. The Paginator is stopped before the view is destroyed.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import flipboard.activities.BaseActivity
import flipboard.activities.FragmentVisibilityActivity
import flipboard.app.flipview.FlipEvents
import flipboard.app.flipview.PagedFlipView
import flipboard.app.flipview.ViewPage
import flipboard.gui.CurationEduPageView
import flipboard.gui.FlipDirection
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.ArticleItemView
import flipboard.gui.section.item.AutoPlayVideoView
import flipboard.gui.section.item.AutoScrollViewPager
import flipboard.gui.section.item.MagazineRecommendationView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.util.ImageLoader

/**
 * The pages of its activity's section in a flip view, as the Paginator makes them: articles,
 * video items, magazine recommendations, carousels of sections, full-page items, ads. The shown page's carousel pages are active while the fragment is resumed
 * and visible; a flip past the last page fetches more of the section.
 */
class SectionFragment : FragmentVisibilityActivity(), Paginator.Listener {
    private lateinit var section: Section
    private lateinit var flipView: PagedFlipView
    private lateinit var paginator: Paginator
    /**
     * One tracker serves all of the fragment's article and magazine views, so each item counts as
     * viewed once per fragment.
     */
    private val usageTracker = SectionViewUsageTracker()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The hosting activity must be a BaseActivity with a section, or this throws.
        section = (requireActivity() as BaseActivity).section!!
        flipView = object : PagedFlipView(requireContext(), FlipDirection.VERTICAL) {
            override fun getCancelDistance() = defaultCancelDistance
            // Flipping past the end loads more only until the section reports EOF.
            override fun isLoadMoreEnabled() = !section.isEOF
            override fun onLoadMore() = SectionFetcher.fetch(section, true)
            override fun getDesiredNumberOfTextures() = 3
        }
        // The provider reads the fragment's activity on each call, so it gives null once the
        // fragment is detached.
        paginator = Paginator(section, { activity }, this)
        // flipView is assigned first because start adds its first pages through pageAdded at once.
        paginator.start(flipView)
        viewSubscriptions.add(FlipEvents.events().filter { it.flipView === flipView && it.type == FlipEvents.Type.FLIP_FINISHED }
                .subscribe { refreshActive() })
        // Only an empty section is fetched here.
        if (!section.hasItems()) SectionFetcher.fetch(section, false)
        return flipView
    }

    override fun onDestroyView() {
        // Stopped first so no section event adds pages to a view being torn down.
        paginator.stop()
        super.onDestroyView()
    }

    /** After a flip or a page change, the page shown now is the active one. */
    private fun refreshActive() {
        if (isResumed && userVisibleHint) resumePage(false)
    }

    override fun pageAdded(index: Int, page: SectionPage) {
        flipView.addPage(ViewPage(viewFor(page)), index)
        refreshActive()
    }

    override fun pageRemoved(index: Int) {
        flipView.removePage(index)
        refreshActive()
    }

    private fun viewFor(page: SectionPage): View {
        val item = page.item
        val ad = page.ad
        // Cases are tried in order, so an item with a remote id becomes a magazine card even if it
        // is a video.
        return when {
            ad?.view != null -> ad.view
            // bindAd runs before setVideoInfo because setVideoInfo reuses the section bindAd
            // stores and, for video ads, replaces its click listener.
            item == null -> (View.inflate(context, R.layout.item_ad, null) as AdItemView).apply {
                bindAd(section, ad)
                setVideoInfo(ad!!.ad)
            }
            item.id == "cache" -> LoadingSectionView(requireContext(), section, ArticleItemView.NAV_FROM, false).apply { showLoading() }
            item.isFullPage -> CurationEduPageView(requireContext()).apply {
                headerTextView.text = item.title
                subheadTextView.text = item.caption
                item.image?.let { ImageLoader.with(context).load(it.bestUrl).into(imageView) }
            }
            item.remoteid != null -> MagazineRecommendationView(requireContext()).apply {
                sectionViewUsageTracker = usageTracker
                showRecommendation(section, item)
            }
            item.sections != null -> AutoScrollViewPager(requireContext()).apply { setCardSections(item.sections) }
            item.customizerVideoUrl != null -> StoryboardVideoItemView(requireContext()).apply { bind(section, item) }
            // Only videos with a clip or H.264 address autoplay here; other videos fall through to
            // the article view.
            item.isVideo && (item.videoClipURL ?: item.h264URL) != null -> AutoPlayVideoView(requireContext()).apply {
                bind(section, item)
                setOnClickListener { ItemNavigation.open(item, section, 0, activity, false, this, ArticleItemView.NAV_FROM) }
            }
            else -> (View.inflate(context, R.layout.item_article, null) as ArticleItemView).apply {
                sectionViewUsageTracker = usageTracker
                bind(section, item)
                // A native ad's item: this listener replaces the one bind set, so a tap tracks the
                // click and opens the ad instead of the item.
                if (ad != null) setOnClickListener {
                    AdTracker.trackClick(item.clickValue, null, ad.ad, false)
                    AdTracker.openAdClick(requireActivity(), section, ad.ad, item.sourceURL)
                }
            }
        }
    }
}
