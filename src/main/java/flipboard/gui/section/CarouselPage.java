/*
 * Lets a page's view start or stop work as pages are shown.
 */
package flipboard.gui.section;

/** A view that does something only while its page is the one shown (plays, counts a view). */
public interface CarouselPage {
    void setCarouselPageActive(boolean active);
}
