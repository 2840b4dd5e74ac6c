/*
 * Holds a magazine's remote id and title; Account looks magazines up by remote id.
 */
package flipboard.model;

/**
 * One of the user's magazines, as the content service sends it with the user's state.
 */
public class Magazine {
    private String remoteId;
    private String title;

    public String getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }
}
