/*
 * Tracks whether the device is online and emits an event each time the connection comes back. The
 * constructor reads the current state and then registers for connectivity broadcasts. Each
 * broadcast compares the new state with the one kept in connected and emits NetworkConnected only
 * when the device goes from offline to online. isConnected and getNetworkType ask
 * ConnectivityManager again on every call.
 */
package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

import app.rx.EventStream;
import flipboard.service.FlipboardManager;
import io.reactivex.Observable;

/**
 * The device's network as the app sees it: whether it is connected and how, the uploads in
 * progress, and a stream of state changes (a NetworkConnected each time it comes back).
 */
public class NetworkManager {
    private final ConnectivityManager connectivity;
    private final AtomicInteger activeUploads = new AtomicInteger();
    private final EventStream<IoEvent> changes = new EventStream<>();
    private boolean connected;

    public NetworkManager(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before registering, so a broadcast that only reports the state the device already
        // had emits nothing.
        connected = isConnected();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean wasConnected = connected;
                connected = isConnected();
                // Losing the network emits nothing, and neither does a broadcast that arrives
                // while the device is already connected.
                if (connected && !wasConnected) {
                    changes.emit(new NetworkConnected());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnected() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** "wifi", "mobile", "other", or "none" while not connected. */
    public String getNetworkType() {
        if (!isConnected()) {
            return "none";
        }
        int type = connectivity.getActiveNetworkInfo().getType();
        // For example, an ethernet connection is neither TYPE_WIFI nor TYPE_MOBILE, so it reports
        // "other".
        return type == ConnectivityManager.TYPE_WIFI ? "wifi" : type == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    /** Uploads in progress; each uploader raises it when it starts and lowers it when done. */
    public AtomicInteger getActiveUploads() {
        return activeUploads;
    }

    /** The user's data use setting: "enabled" (the default), "limited" or "disabled". */
    public String getDataUsageSetting() {
        return FlipboardManager.getInstance().getSharedPreferences().getString("data_use", "enabled");
    }

    public Observable<IoEvent> stateChanges() {
        return changes.getObservable();
    }
}
