package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN: the content service's sign-in endpoints. The accounts, the SSO tokens (each maps to a
 * user of its service) and the user states it is sent live under "auth" in the data; accounts it
 * makes and states it is sent are kept there. Sign-in answers carry success or an error code and
 * message, or the user's id, services, experiments and magazines (those of the data's "magazines"
 * with the user's id).
 */
final class AuthEndpoints {
    private final ContentServer server;
    private final JsonObject auth;

    private AuthEndpoints(ContentServer server) {
        this.server = server;
        this.auth = server.data.getAsJsonObject("auth");
    }

    static void register(ContentServer server) {
        AuthEndpoints endpoints = new AuthEndpoints(server);
        server.route("/v1/flipboard/connect", endpoints::connect);
        server.route("/v1/flipboard/login", endpoints::login);
        server.route("/v1/flipboard/loginWithSsoToken", r -> endpoints.sso(r, false));
        server.route("/v1/flipboard/connectWithSsoToken", r -> endpoints.sso(r, true));
        server.route("/v1/userstate/put", endpoints::putState);
        server.route("/v1/flipboard/sync", endpoints::sync);
    }

    /** Signs into the account of that username or email, or makes one when there is none. */
    private Object connect(ContentServer.Request request) {
        String name = request.param("username"), password = request.param("password");
        if (blank(name) || blank(password)) return error(1100, "Enter a username or email and a password", 0);
        synchronized (server.data) {
            JsonObject account = find("username", name);
            if (account == null) account = find("email", name);
            if (account == null) {
                account = create();
                account.addProperty(name.contains("@") ? "email" : "username", name);
                account.addProperty("password", password);
                return userInfo(account, false);
            }
            if (!password.equals(str(account, "password"))) {
                return error(1107, "The password for " + name + " is not right", 3111);
            }
            return userInfo(account, true);
        }
    }

    /** Signs into an existing account by email (or username); detail 3111 marks a message for the user. */
    private Object login(ContentServer.Request request) {
        String email = request.param("email"), password = request.param("password");
        if (blank(email) || blank(password)) return error(1100, "Enter an email and a password", 0);
        synchronized (server.data) {
            JsonObject account = find("email", email);
            if (account == null) account = find("username", email);
            if (account == null) return error(1102, "There is no account for " + email, 3110);
            if (!password.equals(str(account, "password"))) {
                return error(1107, "The password for " + email + " is not right", 3111);
            }
            return userInfo(account, true);
        }
    }

    /** The token names a service user; connect links a new account to them when none is. */
    private Object sso(ContentServer.Request request, boolean connect) {
        String service = request.param("service");
        synchronized (server.data) {
            JsonElement tokenUser = auth.getAsJsonObject("ssoTokens").get(String.valueOf(request.param("access_token")));
            if (tokenUser == null || !str(tokenUser.getAsJsonObject(), "service").equals(service)) {
                return error(1109, "The " + service + " sign-in is not valid; please try again", 0);
            }
            String serviceUserId = str(tokenUser.getAsJsonObject(), "userId");
            for (JsonElement element : auth.getAsJsonArray("accounts")) {
                for (JsonElement linked : element.getAsJsonObject().getAsJsonArray("services")) {
                    JsonObject linkedService = linked.getAsJsonObject();
                    if (service.equals(str(linkedService, "service")) && serviceUserId.equals(str(linkedService, "userId"))) {
                        return userInfo(element.getAsJsonObject(), true);
                    }
                }
            }
            if (!connect) return error(1102, "No account is linked to this " + service + " user", 0);
            JsonObject account = create();
            account.getAsJsonArray("services").add(tokenUser.getAsJsonObject().deepCopy());
            return userInfo(account, false);
        }
    }

    private Object putState(ContentServer.Request request) {
        synchronized (server.data) {
            JsonObject state = new JsonObject();
            state.addProperty("userid", request.param("userid"));
            state.addProperty("state", request.param("state"));
            auth.getAsJsonArray("states").add(state);
        }
        return Map.of("success", true);
    }

    private Object sync(ContentServer.Request request) {
        synchronized (server.data) {
            JsonObject account = find("userid", request.param("userid"));
            return account == null ? error(1102, "There is no such user", 0) : userInfo(account, true);
        }
    }

    private JsonObject find(String key, String value) {
        for (JsonElement element : auth.getAsJsonArray("accounts")) {
            if (value != null && value.equalsIgnoreCase(str(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject create() {
        JsonArray accounts = auth.getAsJsonArray("accounts");
        JsonObject account = new JsonObject();
        account.addProperty("userid", String.valueOf(1001 + accounts.size()));
        account.add("services", new JsonArray());
        accounts.add(account);
        return account;
    }

    private Map<String, Object> userInfo(JsonObject account, boolean hasToc) {
        JsonArray magazines = new JsonArray();
        for (JsonElement magazine : server.data.getAsJsonArray("magazines")) {
            if (str(account, "userid").equals(str(magazine.getAsJsonObject(), "userid"))) magazines.add(magazine);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("success", true);
        info.put("userid", str(account, "userid"));
        info.put("hasToc", hasToc);
        info.put("myServices", account.get("services"));
        info.put("magazines", magazines);
        info.put("experiments", account.has("experiments") ? account.get("experiments") : new JsonObject());
        return info;
    }

    private static Map<String, Object> error(int code, String message, int detail) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("success", false);
        info.put("errorcode", code);
        info.put("errormessage", message);
        if (detail != 0) info.put("loginDetails", Map.of("error", detail));
        return info;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
