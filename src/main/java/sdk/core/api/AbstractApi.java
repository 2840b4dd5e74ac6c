/*
 * Stores the application context rather than the passed one, so the context field never holds an
 * activity passed to the constructor.
 */
package sdk.core.api;

import android.content.Context;

/** Base of the module's public API objects: each works on the app's context. */
public abstract class AbstractApi {
    protected final Context context;

    protected AbstractApi(Context context) {
        this.context = context.getApplicationContext();
    }
}
