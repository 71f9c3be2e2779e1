// Part of the stand-in for the network's servers: the chat server (rooms with participants and numbered messages,
// invites that wait for the other user's answer), the chat abuse log and the mobile flash message.
package com.valneno.stub;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ChatApi {
    /** Fault codes the app reads as a dead room: unknown room, caller not in the room, room terminated. */
    static final int NO_ROOM = 9, NOT_IN_ROOM = 34, TERMINATED = 35;
    /** How long getNewMessages waits for a message before answering an empty list. */
    static final long POLL_WAIT_MS = 2000;

    private static final Object LOCK = new Object();
    private static final Map<Integer, Room> ROOMS = new HashMap<>();
    private static final Map<Integer, Invite> INVITES = new LinkedHashMap<>();

    private static final class Room {
        final int id = Store.nextId();
        final Set<Integer> participants = new LinkedHashSet<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        boolean terminated;
    }

    private static final class Invite {
        final int id = Store.nextId();
        final Room room;
        final int from, to;
        boolean delivered;
        /** null while waiting, "accept" or "decline". */
        String answer;
        Object reason;

        Invite(Room room, int from, int to) {
            this.room = room;
            this.from = from;
            this.to = to;
        }
    }

    private ChatApi() {
    }

    static void register() {
        StubServer.xmlrpc("chat.attemptInvite", ChatApi::attemptInvite);
        StubServer.xmlrpc("chat.checkForInvite2", ChatApi::checkForInvite);
        StubServer.xmlrpc("chat.acceptInvite", ChatApi::acceptInvite);
        StubServer.xmlrpc("chat.declineInvite", ChatApi::declineInvite);
        StubServer.xmlrpc("chat.sendChatMessage", ChatApi::sendChatMessage);
        StubServer.xmlrpc("chat.getNewMessages", ChatApi::getNewMessages);
        StubServer.xmlrpc("chat.getParticipants", ChatApi::getParticipants);
        StubServer.xmlrpc("chat.terminateChat", ChatApi::terminateChat);
        StubServer.route("/api/log_abuse.php", ChatApi::logAbuse);
        StubServer.route("/flashmsg/flashmsg-mobile_android", ChatApi::flashMessage);
    }

    /** The network's operators publish a new flash message (each one a new version), or withdraw it with null text. */
    public static void publishFlashMessage(String text, String action) throws Exception {
        synchronized (Store.lock()) {
            Store.root().put("flash_message", text == null ? JSONObject.NULL : new JSONObject().put("version", Store.nextId())
                    .put("text", text).put("action", action).put("picture", ""));
        }
    }

    private static Map<?, ?> struct(int callerId, Object[] params) throws Fault {
        if (callerId == 0)
            throw new Fault(4, "not signed in");
        if (params.length != 1 || !(params[0] instanceof Map))
            throw new Fault(2, "expected one struct");
        return (Map<?, ?>) params[0];
    }

    private static int num(Map<?, ?> p, String key) throws Fault {
        try {
            return Integer.parseInt(String.valueOf(p.get(key)));
        } catch (NumberFormatException e) {
            throw new Fault(2, "expected a number for " + key);
        }
    }

    /** The room named by chatId that the caller takes part in; else the dead-room faults. */
    private static Room room(Map<?, ?> p, int callerId, boolean member) throws Fault {
        Room r = ROOMS.get(num(p, "chatId"));
        if (r == null)
            throw new Fault(NO_ROOM, "no such chat");
        if (r.terminated)
            throw new Fault(TERMINATED, "chat terminated");
        if (member && !r.participants.contains(callerId))
            throw new Fault(NOT_IN_ROOM, "not in this chat");
        return r;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static int post(Room r, int from, String text) {
        int id = r.messages.size() + 1;
        r.messages.add(map("message_id", id, "from_id", from, "to_id", 0, "message", text));
        LOCK.notifyAll();
        return id;
    }

    /** First call {userId, partnerId}: a new room with the caller and an invite; later {chatId, partnerId}: its state. */
    private static Object attemptInvite(int callerId, Object[] params) throws Fault {
        Map<?, ?> p = struct(callerId, params);
        int partner = num(p, "partnerId");
        synchronized (LOCK) {
            if (!p.containsKey("chatId")) {
                if (Store.user(partner) == null || partner == callerId)
                    throw new Fault(2, "no such partner");
                Room r = new Room();
                r.participants.add(callerId);
                ROOMS.put(r.id, r);
                Invite i = new Invite(r, callerId, partner);
                INVITES.put(i.id, i);
                return map("inviteId", i.id, "chatId", r.id);
            }
            Room r = room(p, callerId, true);
            Invite found = null;
            for (Invite i : INVITES.values())
                if (i.room == r && i.from == callerId && i.to == partner)
                    found = i;
            if (found == null)
                throw new Fault(2, "no invite to " + partner + " in this chat");
            if (found.answer == null)
                return map("waiting", true);
            if (found.answer.equals("accept"))
                return map("inviteId", found.id, "chatId", r.id);
            return map("response", found.reason == null ? "decline" : map("reason", String.valueOf(found.reason)));
        }
    }

    /** {userId}: the oldest invite to the caller not yet handed out, once; {} when there is none. */
    private static Object checkForInvite(int callerId, Object[] params) throws Exception {
        struct(callerId, params);
        synchronized (LOCK) {
            for (Invite i : INVITES.values())
                if (i.to == callerId && !i.delivered && i.answer == null && !i.room.terminated) {
                    i.delivered = true;
                    JSONObject u = Store.user(i.from);
                    int age = Period.between(LocalDate.parse(u.getString("dob")), LocalDate.now(ZoneOffset.UTC)).getYears();
                    return map("inviteId", i.id, "chatId", i.room.id, "partnerId", i.from,
                            "inviter", map("userId", i.from, "name", u.getString("name"), "age", age));
                }
            return map();
        }
    }

    private static Invite invite(Map<?, ?> p, int callerId) throws Fault {
        Invite i = INVITES.get(num(p, "inviteId"));
        if (i == null || i.to != callerId || i.room.id != num(p, "chatId"))
            throw new Fault(2, "no such invite");
        if (i.answer != null)
            throw new Fault(2, "invite already answered");
        return i;
    }

    /** {userId, inviteId, chatId}: the caller joins the room ("*accept" tells the others). */
    private static Object acceptInvite(int callerId, Object[] params) throws Fault {
        Map<?, ?> p = struct(callerId, params);
        synchronized (LOCK) {
            Room r = room(p, callerId, false);
            Invite i = invite(p, callerId);
            i.answer = "accept";
            r.participants.add(callerId);
            int last = post(r, callerId, "*accept");
            return map("chatId", r.id, "partnerId", i.from, "lastMessageId", last);
        }
    }

    /** {userId, inviteId, chatId, reason?}. */
    private static Object declineInvite(int callerId, Object[] params) throws Fault {
        Map<?, ?> p = struct(callerId, params);
        synchronized (LOCK) {
            room(p, callerId, false);
            Invite i = invite(p, callerId);
            i.answer = "decline";
            i.reason = p.get("reason");
            return true;
        }
    }

    /** {userId, chatId, message}: the new message's number. */
    private static Object sendChatMessage(int callerId, Object[] params) throws Fault {
        Map<?, ?> p = struct(callerId, params);
        synchronized (LOCK) {
            return post(room(p, callerId, true), callerId, String.valueOf(p.get("message")));
        }
    }

    /** {userId, chatId, lastMessageId}: the others' messages after lastMessageId, waiting a while for one. */
    private static Object getNewMessages(int callerId, Object[] params) throws Exception {
        Map<?, ?> p = struct(callerId, params);
        int after = num(p, "lastMessageId");
        long end = System.currentTimeMillis() + POLL_WAIT_MS;
        synchronized (LOCK) {
            while (true) {
                Room r = room(p, callerId, true);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> m : r.messages.subList(Math.min(Math.max(after, 0), r.messages.size()), r.messages.size()))
                    if (!m.get("from_id").equals(callerId))
                        out.add(m);
                long left = end - System.currentTimeMillis();
                if (!out.isEmpty() || left <= 0)
                    return out;
                LOCK.wait(left);
            }
        }
    }

    /** {userId, chatId}: the other participants as {userId}. */
    private static Object getParticipants(int callerId, Object[] params) throws Fault {
        Map<?, ?> p = struct(callerId, params);
        synchronized (LOCK) {
            List<Object> out = new ArrayList<>();
            for (int id : room(p, callerId, true).participants)
                if (id != callerId)
                    out.add(map("userId", id));
            return out;
        }
    }

    /** {userId, chatId}: the caller leaves; the room ends when nobody is left in it. */
    private static Object terminateChat(int callerId, Object[] params) throws Fault {
        Map<?, ?> p = struct(callerId, params);
        synchronized (LOCK) {
            Room r = room(p, callerId, true);
            r.participants.remove(callerId);
            r.terminated = r.participants.isEmpty();
            LOCK.notifyAll();
            return true;
        }
    }

    /** POST {accused_avatarname, action, abuse_description} from a signed-in user: kept in chat_abuse_reports. */
    private static Object logAbuse(Request r) throws Exception {
        if (r.callerId == 0)
            return new Response(403, "not signed in");
        JSONObject report = new JSONObject(r.body).put("reporter_id", r.callerId).put("id", Store.nextId());
        synchronized (Store.lock()) {
            Store.root().getJSONArray("chat_abuse_reports").put(report);
        }
        return new JSONObject().put("status", "ok").put("report_id", report.getInt("id")).toString();
    }

    /** GET: the current flash message as {id, denormalized: {id: {data: {...}}}}; 404 when there is none. */
    private static Object flashMessage(Request r) throws Exception {
        synchronized (Store.lock()) {
            JSONObject f = Store.root().optJSONObject("flash_message");
            if (f == null)
                return new Response(404, "no flash message");
            String id = "flashmsg-mobile_android-" + f.getInt("version");
            return new JSONObject().put("id", id).put("denormalized", new JSONObject().put(id, new JSONObject().put("data", f)))
                    .toString();
        }
    }
}
