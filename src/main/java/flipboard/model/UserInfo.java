/*
 * Holds one service answer as public fields that code reads directly. Account.sync treats a false
 * success as a failure and throws with errormessage. Otherwise it takes myServices and magazines
 * from the answer.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.service.Account;

/**
 * The content service's answer to sign-in, login and sync: success or an error, and the user's
 * id, services and magazines. A pending account's data may come nested in {@link #userInfo}.
 */
public class UserInfo {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public LoginDetails loginDetails;
    /** The experiments the service put the user in: id to variant. */
    public Map<String, Integer> experiments;
    /** True when the user already had an account (accepted the terms); false for a new one. */
    public boolean hasToc;
    /**
     * The same type nested, so a pending account's answer carries its own fields one level down.
     */
    public UserInfo userInfo;
    public String userid;
    /** The user's accounts on services (service, userId, avatarUrl). */
    public List<Account> myServices;
    public List<Magazine> magazines;

    public static class LoginDetails {
        /** The reason for a login error; 3111 means the error message is meant for the user. */
        public int error;
    }
}
