/*
 * A vertical, centered spinner and message that stand in for a section's page; showLoading and
 * showNoContent switch between the two states through one text-building helper.
 */
package flipboard.gui.section;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;
import flipboard.service.Section;

/** Stands for a section while it is fetched: a spinner, then a note when it has nothing to show. */
public class LoadingSectionView extends LinearLayout {
    private final ProgressBar progress;
    private final TextView message;
    private final String title;

    /** With showTitle, the section's title heads the message. */
    public LoadingSectionView(Context context, Section section, String navFrom, boolean showTitle) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The title is read once here, so a later title change in the section is not shown.
        title = showTitle ? section.getTitle() : null;
        progress = new ProgressBar(context);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(progress);
        addView(message);
    }

    public void showLoading() {
        progress.setVisibility(VISIBLE);
        show(R.string.loading);
    }

    public void showNoContent() {
        // GONE frees the spinner's space, so the message alone is centered.
        progress.setVisibility(GONE);
        show(R.string.no_content);
    }

    private void show(int text) {
        // With a title the message is two lines: the title, then the state string.
        message.setText(title == null ? getResources().getString(text) : title + "\n" + getResources().getString(text));
    }
}
