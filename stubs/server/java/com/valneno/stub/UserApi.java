// Part of the stand-in for the network's servers: the user server's sign-in and customer preferences.
package com.valneno.stub;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the test.login and test.setCustomerPref XML-RPC methods that register() adds to
 * StubServer, each reading or changing user records in Store while holding Store.lock(). Login
 * checks the name and password, counts users marked online and returns a struct built from the
 * user's record plus fixed URLs and config. The preference call changes only the caller's own
 * availability.
 */
final class UserApi {
    static final String AVATAR_IMAGE = "http://www.avatarchat.example/api/mobile/avatar_image.php";

    private UserApi() {
    }

    static void register() {
        StubServer.xmlrpc("test.login", UserApi::login);
        StubServer.xmlrpc("test.setCustomerPref", UserApi::setCustomerPref);
    }

    /** params: name, password. */
    private static Object login(int callerId, Object[] params) throws Exception {
        if (params.length != 2)
            throw new Fault(2, "expected name and password");
        synchronized (Store.lock()) {
            JSONObject u = Store.userByName(String.valueOf(params[0]));
            if (u == null || !u.optString("password").equals(String.valueOf(params[1])))
                throw new Fault(3, "bad credentials");
            int id = u.getInt("id");
            int online = 0;
            JSONArray users = Store.users();
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).optBoolean("online"))
                    online++;
            Map<String, Object> prefs = new HashMap<>();
            prefs.put("client.availability", u.optString("availability"));
            Map<String, Object> config = new HashMap<>();
            config.put("client.iphone.chat.delay", "0.25");
            LocalDate dob = LocalDate.parse(u.getString("dob"));

            Map<String, Object> r = new HashMap<>();
            r.put("userId", id);
            r.put("securityKey", StubServer.securityKey(id));
            r.put("how_many_online", online);
            r.put("wealth_credits", u.optInt("wealth_credits"));
            r.put("wealth_predits", u.optInt("wealth_predits"));
            r.put("picUrl", AVATAR_IMAGE + "/" + id + "/100/100");
            r.put("imvu_pref_client", prefs);
            r.put("buyModalUri", "https://secure.avatarchat.example/catalog/buy_credits.php");
            r.put("age", Period.between(dob, LocalDate.now(ZoneOffset.UTC)).getYears());
            r.put("hasVIPPass", u.optInt("hasVIPPass"));
            r.put("hasAccessPass", u.optInt("hasAccessPass"));
            r.put("isCreator", u.optBoolean("isCreator"));
            r.put("dob", dob.toString());
            r.put("gender", u.optString("gender"));
            r.put("imq_cookie", imqCookie(id));
            r.put("imq_auth_token", u.optString("imq_token"));
            r.put("imq_gateway_secure_host", "imq.avatarchat.example");
            r.put("imvu_config_client", config);
            r.put("country_code", u.optString("country_code"));
            r.put("state", u.optString("state"));
            return r;
        }
    }

    /** The gateway cookie the sign-in hands the user (the gateway checks it). */
    static String imqCookie(int userId) {
        return StubServer.md5("imq" + userId + StubServer.securityKey(userId));
    }

    /** params: one struct {userId, field, value}; the caller sets only its own preferences. */
    private static Object setCustomerPref(int callerId, Object[] params) throws Exception {
        Map<?, ?> p = params.length == 1 && params[0] instanceof Map ? (Map<?, ?>) params[0] : null;
        if (p == null || !"client.availability".equals(p.get("field")) || p.get("value") == null)
            throw new Fault(2, "expected {userId, field client.availability, value}");
        if (callerId == 0 || !String.valueOf(callerId).equals(String.valueOf(p.get("userId"))))
            throw new Fault(4, "not allowed");
        synchronized (Store.lock()) {
            Store.user(callerId).put("availability", p.get("value").toString());
        }
        return 1;
    }
}
