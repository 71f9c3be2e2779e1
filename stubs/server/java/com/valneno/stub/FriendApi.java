// Part of the stand-in for the network's servers: friends, friend requests and blocks (user server), avatar info,
// the avatar card (profile view and edits), profile photo upload and the avatar images.
package com.valneno.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FriendApi {
    static final String IMAGE_PATH = "/api/mobile/avatar_image.php";
    /** Larger uploads are refused with a result struct carrying faultCode -32700 (the app then retries as JPEG). */
    static final int MAX_PHOTO_BYTES = 200000;

    private FriendApi() {
    }

    static void register() throws JSONException {
        synchronized (Store.lock()) {
            JSONObject extra = Store.root().getJSONObject("friend_extra_fans");
            for (Iterator<String> it = extra.keys(); it.hasNext();) {
                String id = it.next();
                for (int i = 0; i < extra.getJSONArray(id).length(); i++)
                    add(Store.user(Integer.parseInt(id)), "fans", extra.getJSONArray(id).getInt(i));
            }
        }
        StubServer.xmlrpc("test.getBuddyState", FriendApi::buddyState);
        StubServer.xmlrpc("test.avatarInfoForId", FriendApi::avatarInfo);
        StubServer.xmlrpc("test.addBuddy", (c, p) -> buddy(c, p, true));
        StubServer.xmlrpc("test.removeBuddy", (c, p) -> buddy(c, p, false));
        StubServer.xmlrpc("test.blockUser", (c, p) -> block(c, p, true));
        StubServer.xmlrpc("test.unblockUser", (c, p) -> block(c, p, false));
        StubServer.xmlrpc("test.uploadImageToProfile", FriendApi::upload);
        StubServer.route("/api/avatarcard.php", FriendApi::avatarCard);
        StubServer.route(IMAGE_PATH, FriendApi::image);
    }

    private static JSONObject self(int callerId, Object claimed) throws Fault {
        if (callerId == 0 || !String.valueOf(callerId).equals(String.valueOf(claimed)))
            throw new Fault(4, "not allowed");
        return Store.user(callerId);
    }

    private static JSONObject other(Object id) throws Fault {
        JSONObject u = Store.user(Integer.parseInt(String.valueOf(id)));
        if (u == null)
            throw new Fault(5, "no such user " + id);
        return u;
    }

    private static int find(JSONObject u, String list, int id) throws JSONException {
        JSONArray a = u.getJSONArray(list);
        for (int i = 0; i < a.length(); i++)
            if (a.getInt(i) == id)
                return i;
        return -1;
    }

    static boolean has(JSONObject u, String list, int id) throws JSONException {
        return find(u, list, id) >= 0;
    }

    private static void add(JSONObject u, String list, int id) throws JSONException {
        if (!has(u, list, id))
            u.getJSONArray(list).put(id);
    }

    private static void drop(JSONObject u, String list, int id) throws JSONException {
        for (int i; (i = find(u, list, id)) >= 0;)
            u.getJSONArray(list).remove(i);
    }

    private static Object[] ints(JSONArray a) throws JSONException {
        Object[] ids = new Object[a == null ? 0 : a.length()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = a.getInt(i);
        return ids;
    }

    /** params: userId, {}. online_status has one '1'/'0' per id of friends+fans+blocked, ascending. */
    private static Object buddyState(int callerId, Object[] params) throws Exception {
        synchronized (Store.lock()) {
            JSONObject u = self(callerId, params[0]);
            TreeSet<Integer> all = new TreeSet<>();
            Map<String, Object> lists = new HashMap<>();
            for (String list : new String[] { "friends", "fans", "blocked" }) {
                Object[] ids = ints(u.getJSONArray(list));
                for (Object id : ids)
                    all.add((Integer) id);
                lists.put(list, ids);
            }
            StringBuilder online = new StringBuilder();
            for (int id : all)
                online.append(Store.user(id) != null && Store.user(id).optBoolean("online") ? '1' : '0');
            JSONArray chats = Store.root().getJSONObject("friend_recent_chats").optJSONArray(String.valueOf(callerId));
            Map<String, Object> r = new HashMap<>();
            r.put("buddy_list", lists);
            r.put("recent_chats", ints(chats));
            r.put("online_status", online.toString());
            return r;
        }
    }

    /** params: userId. Flags are the strings "1"/"0". */
    private static Object avatarInfo(int callerId, Object[] params) throws Exception {
        synchronized (Store.lock()) {
            JSONObject u = other(params[0]);
            int id = u.getInt("id");
            LocalDate dob = LocalDate.parse(u.getString("dob"));
            Map<String, Object> r = new HashMap<>();
            r.put("avatarName", u.getString("name"));
            r.put("picUrl", UserApi.AVATAR_IMAGE + "/" + id + "/100/100");
            r.put("picUrl_40x55", UserApi.AVATAR_IMAGE + "/" + id + "/40/55");
            r.put("hasVIPPass", String.valueOf(u.optInt("hasVIPPass")));
            r.put("hasAccessPass", String.valueOf(u.optInt("hasAccessPass")));
            r.put("hasTryitPass", "0");
            r.put("isGuest", "0");
            r.put("dob", dob.toString());
            r.put("age", Period.between(dob, LocalDate.now(ZoneOffset.UTC)).getYears());
            r.put("gender", u.optString("gender"));
            return r;
        }
    }

    /**
     * params: userId, other. Add accepts other's request (both become friends) or else asks other (a fan of
     * other); remove drops the friendship or request both ways.
     */
    private static Object buddy(int callerId, Object[] params, boolean add) throws Exception {
        synchronized (Store.lock()) {
            JSONObject me = self(callerId, params[0]), o = other(params[1]);
            int oid = o.getInt("id");
            if (add && has(me, "fans", oid)) {
                add(me, "friends", oid);
                add(o, "friends", callerId);
                add(o, "fans", callerId);
            } else if (add) {
                add(o, "fans", callerId);
            } else {
                for (String list : new String[] { "friends", "fans" }) {
                    drop(me, list, oid);
                    drop(o, list, callerId);
                }
            }
            return true;
        }
    }

    /** params: [userId, other]. */
    private static Object block(int callerId, Object[] params, boolean block) throws Exception {
        Object[] pair = (Object[]) params[0];
        synchronized (Store.lock()) {
            JSONObject me = self(callerId, pair[0]);
            int oid = other(pair[1]).getInt("id");
            if (block)
                add(me, "blocked", oid);
            else
                drop(me, "blocked", oid);
            return true;
        }
    }

    private static JSONObject profile(int id) throws JSONException {
        JSONObject all = Store.root().getJSONObject("friend_profiles");
        if (!all.has(String.valueOf(id)))
            all.put(String.valueOf(id), new JSONObject());
        return all.getJSONObject(String.valueOf(id));
    }

    /** params: {customerID, file_contents (base64), snapshot_type}; the photo then serves as the user's picture. */
    private static Object upload(int callerId, Object[] params) throws Exception {
        Map<?, ?> p = (Map<?, ?>) params[0];
        byte[] photo = Base64.getMimeDecoder().decode(String.valueOf(p.get("file_contents")));
        Map<String, Object> r = new HashMap<>();
        synchronized (Store.lock()) {
            self(callerId, p.get("customerID"));
            if (photo.length > MAX_PHOTO_BYTES) {
                r.put("faultCode", -32700);
                r.put("faultString", "parse error. not well formed");
                return r;
            }
            profile(callerId).put("photo", Base64.getEncoder().encodeToString(photo));
        }
        r.put("result", "success");
        return r;
    }

    /** The name whose value in the options object is the given value, or null. */
    private static String nameOf(JSONObject options, Object value) {
        if (options != null)
            for (Iterator<String> it = options.keys(); it.hasNext();) {
                String name = it.next();
                if (options.optString(name).equals(String.valueOf(value)))
                    return name;
            }
        return null;
    }

    /** GET cid, viewer_cid[, editmode=1]: the card; POST a JSON object of fields: the caller's own card changes. */
    private static Object avatarCard(Request r) throws Exception {
        if (r.callerId == 0)
            return new JSONObject().put("error", "please sign in at https://secure.avatarchat.example/login.php").toString();
        JSONObject options = Store.root().getJSONObject("friend_card_options");
        synchronized (Store.lock()) {
            if (r.method.equals("POST")) {
                JSONObject change = new JSONObject(r.body), p = profile(r.callerId);
                for (Iterator<String> it = change.keys(); it.hasNext();) {
                    String key = it.next();
                    Object v = change.get(key);
                    switch (key) {
                        case "tagline": p.put("tagline", v); break;
                        case "interests": p.put("interests", ((JSONArray) v).optString(0)); break;
                        case "countrycode": p.put("country", ((Number) v).intValue()); break;
                        case "state": p.put("state", v); break;
                        case "dating_relationship": p.put("relationship", v); break;
                        case "dating_orientation": p.put("orientation", v); break;
                        case "dating_looking_for": p.put("here_for", v); break;
                        default: return new JSONObject().put("error", "unknown field " + key).toString();
                    }
                }
                return new JSONObject().put("result", "success").toString();
            }
            JSONObject u = Store.user(Integer.parseInt(r.params.getOrDefault("cid", "0")));
            if (u == null)
                return new JSONObject().put("error", "no such avatar").toString();
            JSONObject p = profile(u.getInt("id")), card = new JSONObject();
            int country = p.optInt("country");
            String state = p.optString("state");
            String region = country == 223 ? "us_states" : country == 224 ? "us_islands" : country == 38 ? "canadian_provinces" : null;
            String stateName = region == null ? null : nameOf(options.getJSONObject(region), state);
            String countryName = nameOf(options.getJSONObject("all_countries"), country);
            card.put("gender", u.optString("gender"));
            card.put("tagline", p.optString("tagline"));
            card.put("location", countryName == null ? "" : "<b>" + countryName + "</b>" + (stateName == null ? "" : " - " + stateName));
            card.put("location_state", state);
            card.put("country_code", country);
            card.put("availability", u.optString("availability"));
            card.put("dating", new JSONObject().put("relationship_status", p.optString("relationship"))
                    .put("looking_for", p.optString("here_for")).put("orientation", p.optString("orientation")));
            card.put("interests", new JSONObject().put("full_text_string",
                    new JSONObject().put("raw_tag", p.optString("interests"))));
            if ("1".equals(r.params.get("editmode")) && u.getInt("id") == r.callerId)
                for (Iterator<String> it = options.keys(); it.hasNext();) {
                    String key = it.next();
                    card.put(key, options.get(key));
                }
            return card.toString();
        }
    }

    /** PATH_INFO /id/width/height: the user's uploaded photo, else a generated picture of that size. */
    private static Object image(Request r) throws Exception {
        String[] parts = r.path.substring(IMAGE_PATH.length()).split("/");
        if (parts.length != 4)
            return new Response(404, "expected /id/width/height");
        int id = Integer.parseInt(parts[1]);
        String photo;
        synchronized (Store.lock()) {
            if (Store.user(id) == null)
                return new Response(404, "no such avatar");
            photo = profile(id).optString("photo", null);
        }
        if (photo != null)
            return new Response(200, "image/jpeg", Base64.getDecoder().decode(photo));
        int w = Math.max(1, Math.min(400, Integer.parseInt(parts[2])));
        int h = Math.max(1, Math.min(400, Integer.parseInt(parts[3])));
        return solid(w, h, Color.getHSBColor(id * 0.137f, 0.5f, 0.9f));
    }

    /** A plain PNG picture of one colour. */
    static Response solid(int w, int h, Color colour) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }
}
