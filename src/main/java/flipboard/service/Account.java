package flipboard.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user (FlipboardManager.getUser()).
 */
public class Account {
    private final String userId;
    private final List<Section> sections = new CopyOnWriteArrayList<>();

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
}
