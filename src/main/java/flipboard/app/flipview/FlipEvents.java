/*
 * A single process-wide stream of flip events. PagedFlipView calls post from its flip handling,
 * and any subscriber to events() sees events from every flip view, telling them apart by the
 * flipView field. Each event captures the view's current page at posting time. So FLIP_STARTED
 * carries the page being left, and the completion events carry the page the flip arrived at.
 */
package flipboard.app.flipview;

import app.rx.EventStream;
import io.reactivex.Observable;

/**
 * The flips of every PagedFlipView, as they start, complete and end, and when a view's flips
 * have all ended.
 */
public final class FlipEvents {
    public enum Type { FLIP_STARTED, FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE }

    public static class Event {
        public final PagedFlipView flipView;
        public final Type type;
        /** The flip view's current page when the event was sent. */
        public final PageContainer page;

        Event(PagedFlipView flipView, Type type, PageContainer page) {
            this.flipView = flipView;
            this.type = type;
            this.page = page;
        }
    }

    private static final EventStream<Event> stream = new EventStream<>();

    private FlipEvents() {
    }

    public static Observable<Event> events() {
        return stream.getObservable();
    }

    static void post(PagedFlipView flipView, Type type) {
        stream.emit(new Event(flipView, type, flipView.getCurrentView()));
    }
}
