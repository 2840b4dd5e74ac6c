/*
 * On creation, resolves the section named by the "sid" extra and, inside it, the feed item named
 * by "extra_current_item", leaving both in protected fields that subclasses read after
 * super.onCreate.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.service.Section;

public abstract class SectionItemActivity extends BaseActivity {
    protected Section section;
    protected FeedItem feedItem;
    protected String currentItemId;

    @Override
    public Section getSection() {
        return section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If super.onCreate already finished the activity, the intent is not read and section,
        // feedItem and currentItemId all stay null.
        if (isFinishing()) {
            return;
        } else {
            Intent intent = getIntent();
            String sectionId = intent.getStringExtra("sid");
            if (sectionId != null) {
                section = FlipboardManager.getInstance().getUser().findSection(sectionId);
            }

            String feedItemId = intent.getStringExtra("extra_current_item");
            // The item is looked up only inside a found section, so an item id with no matching
            // section leaves currentItemId null as well.
            if (feedItemId != null && section != null) {
                currentItemId = feedItemId;
                feedItem = section.findItemById(feedItemId);
                feedItem = ItemResolver.resolve(feedItem);
            }

        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance().setCurrentItem(section, null);
    }
}
