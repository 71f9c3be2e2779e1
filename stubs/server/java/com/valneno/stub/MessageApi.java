// Part of the stand-in for the network's servers: the web server's message endpoints (inbox with offset paging,
// delete and report, send message, gift list), answering from the messages, gifts and giftwraps in the Store.
package com.valneno.stub;

import java.awt.Color;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageApi {
    static final int RESULTS_PER_PAGE = 10;

    private MessageApi() {
    }

    static void register() throws Exception {
        StubServer.route("/api/messages.php", MessageApi::messages);
        StubServer.route("/api/send_message.php", MessageApi::send);
        StubServer.route("/api/message_gifts.php", MessageApi::gifts);
        // each gift's and wrap's picture: a plain square whose colour tells the items apart
        synchronized (Store.lock()) {
            for (String list : new String[] { "gifts", "giftwraps" }) {
                JSONArray items = Store.root().getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    Color colour = Color.getHSBColor(i * 0.19f + (list.equals("gifts") ? 0 : 0.5f), 0.6f, 0.9f);
                    String url = items.getJSONObject(i).optString(list.equals("gifts") ? "image" : "url");
                    StubServer.route(URI.create(url).getPath(), r -> FriendApi.solid(100, 100, colour));
                }
            }
        }
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(StubServer.SERVER_DATE);
    }

    private static JSONObject error(String text) throws Exception {
        return new JSONObject().put("error", text);
    }

    private static JSONObject byId(String key, int id) {
        JSONArray a = Store.root().optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optInt("id") == id)
                return a.optJSONObject(i);
        return null;
    }

    private static String delivered(JSONObject m) {
        return m.optString("date_available", m.optString("date"));
    }

    /** GET ?offset=N: the caller's delivered messages, newest first, one page; POST: the JSON command. */
    private static Object messages(Request r) throws Exception {
        if (r.callerId == 0)
            return error("not signed in");
        if (r.method.equals("POST"))
            return command(r.callerId, new JSONObject(r.body));
        int offset = Integer.parseInt(r.params.getOrDefault("offset", "0"));
        synchronized (Store.lock()) {
            List<JSONObject> inbox = new ArrayList<>();
            JSONArray all = Store.root().getJSONArray("messages");
            String now = now();
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (m.getInt("recipient_id") == r.callerId && m.optString("date_available", now).compareTo(now) <= 0)
                    inbox.add(m);
            }
            inbox.sort((a, b) -> delivered(b).compareTo(delivered(a)));
            JSONArray page = new JSONArray();
            for (int i = offset; i < inbox.size() && i < offset + RESULTS_PER_PAGE; i++) {
                JSONObject m = inbox.get(i);
                JSONObject s = Store.user(m.getInt("sender_id"));
                page.put(new JSONObject().put("customers_quickmessages_id", m.getInt("id"))
                        .put("sender_id", s.getInt("id")).put("avatarname", s.getString("name"))
                        .put("avpic_url", UserApi.AVATAR_IMAGE + "/" + s.getInt("id") + "/100/100")
                        .put("online", s.optBoolean("online")).put("is_vip", s.optInt("hasVIPPass") == 1)
                        .put("is_ap", s.optInt("hasAccessPass") == 1).put("is_persona", false).put("has_badge", false)
                        .put("is_public", m.optBoolean("is_public")).put("has_gift", m.has("gift_product_id"))
                        .put("has_music", m.has("gift_track_id")).put("message_text", m.getString("text"))
                        .put("date", delivered(m)));
            }
            return new JSONObject().put("total_results", inbox.size()).put("results_per_page", RESULTS_PER_PAGE)
                    .put("result", page).toString();
        }
    }

    /** {action: delete, message_ids: [..]} or {action: report, message_id, sender_id}, on the caller's own messages. */
    private static JSONObject command(int caller, JSONObject c) throws Exception {
        synchronized (Store.lock()) {
            JSONArray all = Store.root().getJSONArray("messages");
            if (c.optString("action").equals("delete")) {
                JSONArray ids = c.getJSONArray("message_ids");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject m = byId("messages", ids.getInt(i));
                    if (m == null || m.getInt("recipient_id") != caller)
                        return error("no message " + ids.getInt(i));
                }
                for (int i = 0; i < ids.length(); i++)
                    for (int j = 0; j < all.length(); j++)
                        if (all.getJSONObject(j).getInt("id") == ids.getInt(i))
                            all.remove(j);
                return new JSONObject().put("deleted", ids);
            }
            if (c.optString("action").equals("report")) {
                JSONObject m = byId("messages", c.optInt("message_id"));
                if (m == null || m.getInt("recipient_id") != caller || m.getInt("sender_id") != c.optInt("sender_id"))
                    return error("no message " + c.optInt("message_id"));
                Store.root().getJSONArray("message_reports").put(new JSONObject().put("message_id", m.getInt("id"))
                        .put("sender_id", m.getInt("sender_id")).put("reporter_id", caller).put("date", now()));
                return new JSONObject().put("reported", m.getInt("id"));
            }
            return error("unknown action " + c.optString("action"));
        }
    }

    private static JSONObject status(int status, int errorCode, String text) throws Exception {
        return new JSONObject().put("status", status).put("error_code", errorCode).put("error", text);
    }

    /**
     * {message_text, recipient_id, is_public?, date_available?, gift_product_id?, gift_wrap_id?}: takes the gift's cost
     * from the sender's credits (as the app counts it: a wrap's price is only shown) and puts the message in the
     * recipient's inbox, held there until date_available if that is given.
     */
    private static Object send(Request r) throws Exception {
        if (r.callerId == 0)
            return status(0, 1000, "not signed in");
        JSONObject c = new JSONObject(r.body);
        synchronized (Store.lock()) {
            JSONObject sender = Store.user(r.callerId);
            if (Store.user(c.optInt("recipient_id")) == null)
                return status(0, 1001, "no such recipient");
            if (c.optString("message_text").isEmpty())
                return status(0, 1004, "no message text");
            // a recipient who blocked the sender gets nothing from them; the sender is not told
            if (FriendApi.has(Store.user(c.getInt("recipient_id")), "blocked", r.callerId))
                return new JSONObject().put("status", 1).put("error_code", 0).toString();
            JSONObject m = new JSONObject().put("sender_id", r.callerId).put("recipient_id", c.getInt("recipient_id"))
                    .put("date", now()).put("text", c.getString("message_text")).put("is_public", c.optInt("is_public") == 1);
            if (c.has("gift_product_id")) {
                JSONObject gift = byId("gifts", c.getInt("gift_product_id"));
                JSONObject wrap = byId("giftwraps", c.optInt("gift_wrap_id"));
                if (gift == null || wrap == null)
                    return status(0, 1005, "no such gift or gift wrap");
                int cost = gift.getInt("cost");
                if (cost > sender.getInt("wealth_credits"))
                    return status(0, 1003, "not enough credits");
                sender.put("wealth_credits", sender.getInt("wealth_credits") - cost);
                m.put("gift_product_id", gift.getInt("id")).put("gift_wrap_id", wrap.getInt("id"));
            }
            if (c.has("date_available"))
                m.put("date_available", c.getString("date_available"));
            m.put("id", Store.nextId());
            Store.root().getJSONArray("messages").put(m);
            return new JSONObject().put("status", 1).put("error_code", 0).put("message_id", m.getInt("id")).toString();
        }
    }

    /** {recipient_id}: the gift catalogue with its wraps. */
    private static Object gifts(Request r) throws Exception {
        synchronized (Store.lock()) {
            return new JSONObject().put("gifts", Store.root().getJSONArray("gifts"))
                    .put("giftwraps", Store.root().getJSONArray("giftwraps")).toString();
        }
    }
}
