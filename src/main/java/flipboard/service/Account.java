package flipboard.service;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.model.Magazine;

/**
 * The signed-in user (FlipboardManager.getUser()).
 */
public class Account {
    private final String userId;
    private final List<Section> sections = new CopyOnWriteArrayList<>();
    /** For the user's account on a service (see getAccount): the service and its avatar. */
    private String service;
    private String avatarUrl;
    private List<Magazine> magazines;
    private List<Account> myServices;

    public Account(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The user's section with this remote id, or null. */
    public Section findSection(String remoteId) {
        for (Section section : sections) {
            if (remoteId.equals(section.getRemoteId())) {
                return section;
            }
        }
        return null;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** The user's magazines, as sent by the server with the user's state. */
    public void setMagazines(List<Magazine> magazines) {
        this.magazines = magazines;
    }

    public List<Magazine> getMagazines() {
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
                if (service.equals(account.service)) {
                    return account;
                }
            }
        }
        return null;
    }
}
