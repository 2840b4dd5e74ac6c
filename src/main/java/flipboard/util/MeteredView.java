/*
 * Lets code ask a metered view its kind and tell it which exit path the user took.
 */
package flipboard.util;

/** A view shown in place of a metered item the user has no access to. */
public interface MeteredView {
    enum ViewType {
        roadblock
    }

    ViewType getViewType();

    /** Records how the user left the view. */
    void setExitPath(MeteringHelper.ExitPath exitPath);
}
