/*
 * Returns an RxLifecycle transformer built from the activity's lifecycle stream. Applied with
 * compose, it ends the stream at the event that closes the state current when it subscribed.
 */
package app.util.rx;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import flipboard.activities.BaseActivity;

/**
 * Ends a stream at the lifecycle event that matches the one current at subscription (created:
 * destroy, started: stop, resumed: pause).
 */
public final class LifecycleBinder {
    private LifecycleBinder() {
    }

    public static <T> LifecycleTransformer<T> bind(BaseActivity activity) {
        return RxLifecycleAndroid.bindActivity(activity.lifecycle());
    }
}
