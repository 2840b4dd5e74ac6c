/*
 * Builds the post and comment screens for a feed item from the shared manager's state. openFlipUI
 * lists the user's magazines and, on a pick, hands the item's URL to postLink. postLink calls the
 * content service off the main thread and reports back on it. openComments and openAlbum only read
 * the item.
 */
package flipboard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.R;
import flipboard.activities.DetailActivity;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Posting to the user's magazines, and an item's comments.
 */
public class PostLinkHelper {
    /** Shows the item's comments in a dialog, the oldest first unless newestFirst. */
    public static void openComments(FeedItem item, Section section, Activity activity, String navFrom, boolean newestFirst) {
        // Each comment becomes one line, the author and then the text, in the item's order.
        List<CharSequence> lines = new ArrayList<>();
        // A null item or a null comment list leaves the list empty, which shows the no-comments
        // message instead.
        if (item != null && item.getComments() != null) {
            for (FeedItem.Comment comment : item.getComments()) {
                lines.add(comment.authorDisplayName + ": " + comment.text);
            }
        }
        if (newestFirst) {
            // Comments A, B and C in that order show as C, B, A.
            Collections.reverse(lines);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(R.string.comments)
                .setPositiveButton(android.R.string.ok, null);
        if (lines.isEmpty()) {
            dialog.setMessage(R.string.no_comments);
        } else {
            // The list items get no click listener, so OK is the dialog's only action.
            dialog.setItems(lines.toArray(new CharSequence[0]), null);
        }
        dialog.show();
    }

    /** Opens an album in its own screen: its page in DetailActivity. */
    public static void openAlbum(FeedItem album, Activity activity, String navFrom) {
        // The album's source URL and the caller's nav-from value travel as extras for
        // DetailActivity to read.
        activity.startActivity(new Intent(activity, DetailActivity.class)
                .putExtra("detail_open_url", album.getSourceURL())
                .putExtra("flipboard_nav_from", navFrom));
    }

    /** The flip UI: a menu of the user's magazines at the anchor; the one picked gets the item's page. */
    public static void openFlipUI(final Activity activity, View anchor, Section section, final FeedItem item, String navFrom, final String caption) {
        // Without an item or its URL there is nothing to post, so no menu appears.
        if (item == null || item.getSourceURL() == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(activity, anchor);
        for (final Magazine magazine : FlipboardManager.getInstance().getUser().getMagazines()) {
            // Adds one entry per magazine, titled with its name, in the user's list order. Each
            // entry captures its own magazine, so a pick needs no lookup.
            menu.getMenu().add(magazine.getTitle()).setOnMenuItemClickListener(picked -> {
                postLink(activity, magazine, item.getSourceURL(), caption);
                return true;
            });
        }
        menu.show();
    }

    /**
     * Sends the link and its caption to the content service, which adds it to the magazine. Once
     * it is added the activity says so and closes; when it is not, the activity stays open with
     * an error message, so the user can post again.
     */
    public static void postLink(final Activity activity, Magazine magazine, String url, String caption) {
        // The request runs on the io scheduler and its results come back on the main thread, where
        // the Toast and finish calls must run.
        FlipboardManager.getInstance().getApi().getService()
                .postLink(magazine.getRemoteId(), url, caption)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Toast.makeText(activity, R.string.post_link_done, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }, error -> Toast.makeText(activity, R.string.post_link_failed, Toast.LENGTH_LONG).show());
    }
}
