package flipboard.model;

/**
 * An image as the content service sends it.
 */
public class Image {
    public String url;
}
