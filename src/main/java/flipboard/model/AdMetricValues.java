/*
 * Holds a video ad's metric URL lists and carries them across screens as a Parcelable. all() puts
 * twelve lists in one fixed order: getProgress indexes into it, writeToParcel writes in it, and
 * CREATOR reads back in the same order. A list that is added or moved must change all() and
 * createFromParcel together, or every list after it is read into the wrong field.
 */
package flipboard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The metric URLs of a video ad, one list per event; sent from screen to screen in an intent.
 */
public class AdMetricValues implements Parcelable {
    /** Hit at 0, 25, 50, 75 and 100 percent played. */
    public List<String> impression, first_quartile, midpoint, third_quartile, completed;
    public List<String> pause, resume, scrub_backward, collapse, playback_duration;
    /** Hit when an ad could not be shown. */
    public List<String> failed;
    /** Hit with the number of times a looping video played. */
    public List<String> loops;
    /** Hit when an ad could not be put on a page where it may show. */
    public List<String> ad_unsafe_position;

    public AdMetricValues() {
    }

    private List<String>[] all() {
        @SuppressWarnings("unchecked")
        List<String>[] lists = new List[]{impression, first_quartile, midpoint, third_quartile, completed,
                pause, resume, scrub_backward, collapse, playback_duration, failed, ad_unsafe_position};
        // Builds a new array on each call that holds the current lists themselves, so the parcel
        // code and getProgress always see the fields' present values.
        return lists;
    }

    /** The impression metric for the quarter index 0..4. */
    public List<String> getProgress(int quarter) {
        // Indexes 0 to 4 give impression, first_quartile, midpoint, third_quartile and completed;
        // for example, getProgress(2) returns midpoint.
        return all()[quarter];
    }

    public List<String> getResume() {
        return resume;
    }

    public List<String> getCollapse() {
        return collapse;
    }

    public List<String> getPlayback_duration() {
        return playback_duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        for (List<String> list : all()) {
            // writeStringList marks a null list apart from an empty one, and createStringArrayList
            // reads it back as null, so a missing metric is still null after the trip.
            out.writeStringList(list);
        }
    }

    public static final Creator<AdMetricValues> CREATOR = new Creator<AdMetricValues>() {
        @Override
        public AdMetricValues createFromParcel(Parcel in) {
            AdMetricValues values = new AdMetricValues();
            values.impression = in.createStringArrayList();
            values.first_quartile = in.createStringArrayList();
            values.midpoint = in.createStringArrayList();
            values.third_quartile = in.createStringArrayList();
            values.completed = in.createStringArrayList();
            values.pause = in.createStringArrayList();
            values.resume = in.createStringArrayList();
            values.scrub_backward = in.createStringArrayList();
            values.collapse = in.createStringArrayList();
            values.playback_duration = in.createStringArrayList();
            values.failed = in.createStringArrayList();
            values.ad_unsafe_position = in.createStringArrayList();
            return values;
        }

        @Override
        public AdMetricValues[] newArray(int size) {
            return new AdMetricValues[size];
        }
    };
}
