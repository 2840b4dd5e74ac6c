/*
 * Holds the signed-in user's sections, per-service accounts, magazines and state not yet uploaded,
 * and drives syncing with the service. syncNow asks for a sync. SyncManager later runs sync, which
 * stores the answer, calls each waiting sync callback once and reruns the unfinished tasks. Tasks
 * added before initialize only wait; after it, every addTask and every successful sync runs the
 * ones still unfinished. The same class also models the per-service accounts in myServices, told
 * apart by their service field.
 */
package flipboard.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import core.util.ResultCallback;
import flipboard.io.SyncManager;
import flipboard.model.Magazine;
import flipboard.model.UserInfo;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import toolbox.rx.RxSchedulers;

/**
 * The signed-in user (FlipboardManager.getUser()).
 */
public class Account {
    /** The user id of the signed-out user. */
    public static final String ANONYMOUS_ID = "0";

    private final String userId;
    /**
     * A CopyOnWriteArrayList, so findSection can loop while another thread adds a section; the
     * loop sees the list as it was when the loop started.
     */
    private final List<Section> sections = new CopyOnWriteArrayList<>();
    /** For the user's account on a service (see getAccount): the service and its avatar. */
    private String service;
    private String avatarUrl;
    private List<Magazine> magazines;
    private List<Account> myServices;
    /** Set on briefing plus while an account is being made for this user (AuthManager). */
    public boolean pendingAccount;
    private String pendingState;
    private boolean initialized;
    private final List<Task> tasks = new ArrayList<>();
    private final List<ResultCallback<Account, SyncResult, Object>> syncCallbacks = new ArrayList<>();

    public Account(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The user's section with this remote id, or null. */
    public Section findSection(String remoteId) {
        for (Section section : sections) {
            // remoteId must not be null; the first section with an equal id is returned.
            if (remoteId.equals(section.getRemoteId())) {
                return section;
            }
        }
        return null;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    /** The user's section with this remote id, made and added when the user has none. */
    public synchronized Section getOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        // The method is synchronized, so two callers asking for the same missing id don't both add
        // a section; the second caller finds the one the first added.
        Section section = findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, isPrivate);
            addSection(section);
        }
        return section;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** The user's magazines, as sent by the server with the user's state. */
    public void setMagazines(List<Magazine> magazines) {
        this.magazines = magazines;
    }

    public List<Magazine> getMagazines() {
        // Empty rather than null until magazines are set.
        return magazines != null ? magazines : Collections.<Magazine>emptyList();
    }

    public Magazine getMagazineByRemoteId(String remoteId) {
        if (magazines != null) {
            for (Magazine magazine : magazines) {
                if (magazine.getRemoteId().equals(remoteId)) {
                    return magazine;
                }
            }
        }
        return null;
    }

    /** The user's accounts on services, one Account each, as sent by the server. */
    public void setMyServices(List<Account> myServices) {
        this.myServices = myServices;
    }

    /** The user's account on the service ("flipboard", ...), or null when there is none. */
    public Account getAccount(String service) {
        if (myServices != null) {
            for (Account account : myServices) {
                // Matches on each listed account's service field, so an entry with no service
                // never matches; service must not be null.
                if (service.equals(account.service)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** Work for the account: it runs once the account is initialized, then after each sync, until it returns true. */
    public interface Task {
        boolean run();
    }

    public enum SyncResult {
        SYNC_SUCCEEDED,
        SYNC_FAILED
    }

    /** The account has its data: tasks added so far run now, later ones as they are added. */
    public void initialize() {
        initialized = true;
        runTasks();
    }

    public void addTask(Task task) {
        tasks.add(task);
        if (initialized) {
            runTasks();
        }
    }

    private void runTasks() {
        // Finished tasks are removed through the iterator during the loop. A task that returns
        // false stays and runs again on the next addTask or successful sync. For example, a task
        // that returns false until a sync has happened runs at initialize and is removed after the
        // next successful sync.
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().run()) {
                it.remove();
            }
        }
    }

    public boolean isPending() {
        return pendingAccount;
    }

    /** The user's state (JSON) kept on the device and not yet sent to the service, or null. */
    public String getPendingState() {
        return pendingState;
    }

    public void setPendingState(String pendingState) {
        this.pendingState = pendingState;
    }

    /** Sends a user state to the service; emits once it is stored there. */
    public Observable<UserInfo> upsyncState(String state) {
        // subscribeOn starts the request on the io scheduler, not on the caller's thread.
        return FlipboardManager.getInstance().getApi().getService().upsyncState(userId, state)
                .subscribeOn(Schedulers.io());
    }

    /** Asks for a sync; SyncManager runs it when subscribed. */
    public void syncNow() {
        // Only queues the account; no sync runs until SyncManager is subscribed.
        SyncManager.instance().request(this);
    }

    /** Called once, on the main thread, when the next sync ends. */
    public void addSyncCallback(ResultCallback<Account, SyncResult, Object> callback) {
        syncCallbacks.add(callback);
    }

    /**
     * Fetches the user's services and magazines. Each waiting sync callback then gets the result,
     * with the service's answer or the error as the detail.
     */
    public Observable<Account> sync() {
        return RxSchedulers.withSchedulers(FlipboardManager.getInstance().getApi().getService().sync(userId))
                .map(userInfo -> {
                    if (!userInfo.success) {
                        // The IOException thrown inside map reaches doOnError below. A refused
                        // sync therefore gives callbacks SYNC_FAILED with the exception as detail,
                        // and the stream ends with that error.
                        throw new IOException(userInfo.errormessage);
                    }
                    setMyServices(userInfo.myServices);
                    setMagazines(userInfo.magazines);
                    // Callbacks run before the tasks rerun, and both see the new services and
                    // magazines.
                    syncEnded(SyncResult.SYNC_SUCCEEDED, userInfo);
                    runTasks();
                    return this;
                })
                .doOnError(e -> syncEnded(SyncResult.SYNC_FAILED, e));
    }

    private void syncEnded(SyncResult result, Object detail) {
        // Copied and cleared before any call, so each callback gets one result, and a callback
        // added while they run waits for the next sync.
        List<ResultCallback<Account, SyncResult, Object>> callbacks = new ArrayList<>(syncCallbacks);
        syncCallbacks.clear();
        for (ResultCallback<Account, SyncResult, Object> callback : callbacks) {
            callback.onResult(this, result, detail);
        }
    }
}
