/*
 * Holds one service's settings as plain public fields; metered and meteringLimit read false and 0
 * when never set.
 */
package flipboard.model;

/**
 * A content service's settings (res/raw/services.json): its pages for signing in and subscribing,
 * and its metering (how many of its items a month a reader without an account gets).
 */
public class ConfigService {
    public String id;
    public String displayName;
    public String signInURL;
    public String subscribeWebLink;
    public boolean metered;
    public int meteringLimit;
}
