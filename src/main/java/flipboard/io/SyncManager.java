/*
 * Collects the accounts that asked for a sync. Each subscription syncs the accounts requested so
 * far, in the order they first asked, and emits each account once its sync succeeds.
 */
package flipboard.io;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import flipboard.service.Account;
import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * Runs the syncs that accounts asked for (Account.syncNow): subscribing starts them, one after
 * another, and emits each account once it is synced.
 */
public class SyncManager extends Observable<Account> {
    private static final SyncManager INSTANCE = new SyncManager();

    private final Set<Account> requested = new LinkedHashSet<>();

    public static SyncManager instance() {
        return INSTANCE;
    }

    public synchronized void request(Account account) {
        // A set, so asking A, B, A before the next subscription syncs A and then B.
        requested.add(account);
    }

    @Override
    protected void subscribeActual(Observer<? super Account> observer) {
        List<Account> accounts;
        synchronized (this) {
            // Copied and cleared under the lock, so requests made while this batch runs wait for
            // the next subscription.
            accounts = new ArrayList<>(requested);
            requested.clear();
        }
        // concatMap runs one account's sync at a time; an error ends the stream, and the accounts
        // after it in this batch are not synced.
        Observable.fromIterable(accounts).concatMap(Account::sync).subscribe(observer);
    }
}
