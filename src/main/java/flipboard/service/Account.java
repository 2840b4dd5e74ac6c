package flipboard.service;

/**
 * The signed-in user (FlipboardManager.getUser()).
 */
public class Account {
    private final String userId;

    public Account(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
