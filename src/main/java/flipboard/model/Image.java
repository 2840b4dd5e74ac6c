/*
 * Holds one image description that never changes; the constructor sets every field once.
 * getBestUrl picks the first address present, in a fixed order of preference.
 */
package flipboard.model;

/**
 * An image as the content service sends it: the addresses of its sizes, its original size and
 * how it may be shown.
 */
public class Image {
    public final String smallURL;
    public final String mediumURL;
    public final String largeURL;
    public final String url;
    public final String xlargeURL;
    public final String attribution;
    public final int original_width;
    public final int original_height;
    public final String color;
    public final String hints;
    public final String focus;
    /** The user may save it to the device. */
    public final boolean canSave;

    public Image(String smallURL, String mediumURL, String largeURL, String url, String xlargeURL,
                 String attribution, int original_width, int original_height, String color, String hints,
                 String focus, boolean canSave) {
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
        this.url = url;
        this.xlargeURL = xlargeURL;
        this.attribution = attribution;
        this.original_width = original_width;
        this.original_height = original_height;
        this.color = color;
        this.hints = hints;
        this.focus = focus;
        this.canSave = canSave;
    }

    /** The largest size it has. */
    public String getBestUrl() {
        // Inside the array, url still means the field, because the loop variable's scope begins at
        // the loop body. For example, with url and xlargeURL null and largeURL set, it returns
        // largeURL; if all five are null it returns null.
        for (String url : new String[]{url, xlargeURL, largeURL, mediumURL, smallURL}) {
            if (url != null) {
                return url;
            }
        }
        return null;
    }
}
