/*
 * Lets code ask any server item whether the user may reply to it.
 */
package flipboard.model;

/** An item as the content service describes it, with what the user may do with it. */
public interface ItemFromServer {
    boolean getCanReply();
}
