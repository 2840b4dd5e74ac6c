/*
 * Builds a plain vertical page of text views: a bold heading, then one line per related item's
 * title in list order. An empty list gives just the heading.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import flipboard.app.flipview.Page;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The related-items page after a flipmag: a heading and the items' titles, the lead item first.
 */
public class BriefingDetailView extends LinearLayout implements Page {
    /**
     * Private, so pages are built only through create.
     */
    private BriefingDetailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** The page for the items related to the item read in the section. */
    public static BriefingDetailView create(Context context, String title, List<FeedItem> items, Section section, FeedItem item, String navFrom) {
        // The views are built in code, with no layout file and no styling beyond the bold heading.
        BriefingDetailView view = new BriefingDetailView(context);
        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        view.addView(heading);
        for (FeedItem related : items) {
            TextView line = new TextView(context);
            line.setText(related.getTitle());
            view.addView(line);
        }
        return view;
    }

    @Override
    public View getView() {
        // The view itself is the page's content.
        return this;
    }
}
