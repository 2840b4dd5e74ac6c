/*
 * Holds the configured fields of one section, read only through getters; nothing here sets them,
 * so a field left out of the configuration reads as null.
 */
package flipboard.model;

/** A section as the service's configuration names it, e.g. a page of a carousel: its id, title, image and service. */
public class ConfigSection {
    private String remoteid;
    private String title;
    private String imageURL;
    private String service;

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getService() {
        return service;
    }
}
