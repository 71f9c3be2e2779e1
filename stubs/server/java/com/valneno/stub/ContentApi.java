// Part of the stand-in for the network's servers: the content area, i.e. the pulse feed and pulse share, upcoming
// birthdays (from the users' dates of birth), the outfit contest and its vote, and the blog's RSS 2.0 feed.
// State: content.json (pulse_threads, outfit_contests, news_items) and users.json.
package com.valneno.stub;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentApi {
    static final int PULSE_PAGE = 5;
    /** Birthdays within this many days from today (UTC) are upcoming. */
    static final int BIRTHDAY_WINDOW = 365;
    private static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private ContentApi() {
    }

    static void register() {
        StubServer.route("/api/pulse_feed.php", ContentApi::pulseFeed);
        StubServer.route("/api/pulse_share.php", ContentApi::pulseShare);
        StubServer.route("/api/upcoming_birthdays.php", ContentApi::birthdays);
        StubServer.route("/outfits/contest/service/svc_outfits_contest.php", ContentApi::contest);
        StubServer.route("/api/service/contest/vote.php", ContentApi::vote);
        StubServer.route("/feed/", ContentApi::rss);
    }

    private static JSONObject result(String why) throws Exception {
        return why == null ? new JSONObject().put("result", "success")
                : new JSONObject().put("result", "failure").put("error", why);
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    private static String picture(int userId, String size) {
        return UserApi.AVATAR_IMAGE + "/" + userId + "/" + size;
    }

    private static List<JSONObject> list(JSONArray a, Comparator<JSONObject> order) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            l.add(a.getJSONObject(i));
        l.sort(order);
        return l;
    }

    private static final Comparator<JSONObject> NEWEST_FIRST = Comparator
            .comparing((JSONObject o) -> o.optString("date_posted")).thenComparing(o -> o.optInt("id")).reversed();

    /** A post or comment as the feed sends it, with its poster's avatar fields. */
    private static JSONObject post(JSONObject p) throws Exception {
        JSONObject u = Store.user(p.getInt("poster_id"));
        long m = Math.max(0, Duration.between(LocalDateTime.parse(p.getString("date_posted"), StubServer.SERVER_DATE), now()).toMinutes());
        return new JSONObject().put("poster_id", u.getInt("id")).put("avatar_name", u.getString("name"))
                .put("is_vip", u.optInt("hasVIPPass")).put("has_ap", u.optInt("hasAccessPass") == 1)
                .put("avatar_pic_url", picture(u.getInt("id"), "100/80")).put("content", p.getString("content"))
                .put("date_posted", p.getString("date_posted")).put("how_long_ago", m < 1 ? "just now"
                        : m < 60 ? m + " minutes ago" : m < 1440 ? m / 60 + " hours ago" : m / 1440 + " days ago");
    }

    /** GET limit=0 (a page of PULSE_PAGE), page (threads to skip): threads keyed by id, their comments newest first. */
    private static Object pulseFeed(Request r) throws Exception {
        if (r.callerId == 0)
            return result("not signed in");
        int skip = Integer.parseInt(r.params.getOrDefault("page", "0"));
        synchronized (Store.lock()) {
            List<JSONObject> all = list(Store.root().getJSONArray("pulse_threads"), NEWEST_FIRST);
            int end = Math.min(all.size(), skip + PULSE_PAGE);
            JSONObject threads = new JSONObject();
            for (JSONObject t : all.subList(Math.min(skip, end), end)) {
                JSONObject comments = new JSONObject();
                for (JSONObject c : list(t.getJSONArray("comments"), NEWEST_FIRST))
                    comments.put(c.getString("id"), post(c).put("pulse_comments_id", c.getInt("id"))
                            .put("pulse_updates_id", t.getInt("id")));
                threads.put(t.getString("id"), post(t).put("pulse_updates_id", t.getInt("id"))
                        .put("total_comments", comments.length()).put("comments", comments));
            }
            return result(null).put("has_next_page", end < all.size()).put("threads", threads);
        }
    }

    /** POST JSON {message, source, pulse_updates_id (a comment on that thread), parent_poster_id}. */
    private static Object pulseShare(Request r) throws Exception {
        JSONObject a = new JSONObject(r.body);
        String message = a.optString("message").trim();
        if (r.callerId == 0 || message.isEmpty())
            return result(r.callerId == 0 ? "not signed in" : "empty message");
        JSONObject p = new JSONObject().put("id", Store.nextId()).put("poster_id", r.callerId).put("content", message)
                .put("date_posted", now().format(StubServer.SERVER_DATE));
        synchronized (Store.lock()) {
            JSONArray threads = Store.root().getJSONArray("pulse_threads");
            if (!a.has("pulse_updates_id")) {
                threads.put(p.put("comments", new JSONArray()));
                return result(null).put("pulse_updates_id", p.getInt("id"));
            }
            for (int i = 0; i < threads.length(); i++)
                if (threads.getJSONObject(i).getInt("id") == a.optInt("pulse_updates_id")) {
                    threads.getJSONObject(i).getJSONArray("comments").put(p);
                    return result(null).put("pulse_comments_id", p.getInt("id"));
                }
            return result("no such pulse");
        }
    }

    /** The caller's friends whose birthday falls within BIRTHDAY_WINDOW days from today, nearest first. */
    private static Object birthdays(Request r) throws Exception {
        if (r.callerId == 0)
            return result("not signed in");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JSONArray out = new JSONArray();
        synchronized (Store.lock()) {
            JSONArray friends = Store.user(r.callerId).getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject u = Store.user(friends.getInt(i));
                LocalDate dob = LocalDate.parse(u.getString("dob"));
                LocalDate next = dob.withYear(today.getYear());
                if (next.isBefore(today))
                    next = dob.withYear(today.getYear() + 1);
                if (ChronoUnit.DAYS.between(today, next) <= BIRTHDAY_WINDOW)
                    out.put(new JSONObject().put("customers_id", u.getInt("id")).put("avatarname", u.getString("name"))
                            .put("avpic_url", picture(u.getInt("id"), "100/80")).put("birthday_on", next.toString())
                            .put("is_vip", u.optInt("hasVIPPass") == 1).put("has_ap", u.optInt("hasAccessPass") == 1));
            }
        }
        return new JSONArray(list(out, Comparator.comparing(o -> o.optString("birthday_on")))).toString();
    }

    /** The running contest: the last one in the seed. */
    private static JSONObject currentContest() throws Exception {
        JSONArray c = Store.root().getJSONArray("outfit_contests");
        return c.getJSONObject(c.length() - 1);
    }

    /** Entries by placing: highest score first, then the earlier entry. */
    private static List<JSONObject> placed(JSONObject contest) throws Exception {
        return list(contest.getJSONArray("entries"),
                Comparator.comparing((JSONObject o) -> -o.optInt("score")).thenComparing(o -> o.optInt("entry_id")));
    }

    private static JSONObject voteOf(JSONObject contest, int viewer, int entry) throws Exception {
        for (JSONObject v : list(contest.getJSONArray("votes"), (x, y) -> 0))
            if (v.getInt("viewer") == viewer && v.getInt("entry_id") == entry)
                return v;
        return null;
    }

    /** GET low-display, high-display (placings low+1 .. high): the running contest's entries, by placing. */
    private static Object contest(Request r) throws Exception {
        if (r.callerId == 0)
            return result("not signed in");
        int low = Integer.parseInt(r.params.getOrDefault("low-display", "0"));
        int high = Integer.parseInt(r.params.getOrDefault("high-display", "100"));
        synchronized (Store.lock()) {
            JSONObject contest = currentContest();
            List<JSONObject> placed = placed(contest);
            JSONArray results = new JSONArray();
            for (int i = Math.max(0, low); i < Math.min(high, placed.size()); i++) {
                JSONObject e = placed.get(i);
                JSONObject vote = voteOf(contest, r.callerId, e.getInt("entry_id"));
                JSONObject u = Store.user(e.getInt("customers_id"));
                results.put(new JSONObject().put("entry_id", e.getInt("entry_id")).put("contests_id", contest.getInt("id"))
                        .put("customers_id", u.getInt("id")).put("avatar_name", u.getString("name")).put("placing", i + 1)
                        .put("viewer_has_voted", vote == null ? "0" : "1").put("viewer_score", vote == null ? 0 : vote.getInt("rating"))
                        .put("outfit", new JSONObject().put("outfit_name", e.getString("outfit_name"))
                                .put("description", e.getString("description")).put("outfit_image", picture(u.getInt("id"), "320/480"))));
            }
            return new JSONObject().put("contest_id", contest.getInt("id")).put("contest_name", contest.getString("name"))
                    .put("results", results);
        }
    }

    /** POST form contest_id, contestant_id, entry, rating (1 or -1), change_vote_allowed=0: one vote per viewer and entry. */
    private static Object vote(Request r) throws Exception {
        int rating = Integer.parseInt(r.params.getOrDefault("rating", "0"));
        int entry = Integer.parseInt(r.params.getOrDefault("entry", "0"));
        synchronized (Store.lock()) {
            JSONObject contest = currentContest();
            if (r.callerId == 0 || Math.abs(rating) != 1 || !r.params.getOrDefault("contest_id", "").equals(contest.getString("id")))
                return result("not signed in, bad rating or contest over");
            if (voteOf(contest, r.callerId, entry) != null)
                return result("already voted");
            for (JSONObject e : placed(contest))
                if (e.getInt("entry_id") == entry) {
                    e.put("score", e.getInt("score") + rating);
                    contest.getJSONArray("votes").put(new JSONObject().put("viewer", r.callerId).put("entry_id", entry).put("rating", rating));
                    return result(null);
                }
            return result("no such entry");
        }
    }

    private static String cdata(String s) {
        return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The blog's RSS 2.0 feed, newest item first. */
    private static Object rss(Request r) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>Blog</title><link>http://blog.avatarchat.example/</link><description>News</description>\n");
        synchronized (Store.lock()) {
            for (JSONObject n : list(Store.root().getJSONArray("news_items"),
                    Comparator.comparing((JSONObject o) -> o.optString("date")).reversed()))
                b.append("<item><title>").append(escape(n.getString("title"))).append("</title><link>")
                        .append(escape(n.getString("link"))).append("</link><description>").append(cdata(n.getString("description")))
                        .append("</description><content:encoded>").append(cdata(n.getString("content")))
                        .append("</content:encoded><pubDate>")
                        .append(LocalDateTime.parse(n.getString("date"), StubServer.SERVER_DATE).atOffset(ZoneOffset.UTC).format(RSS_DATE))
                        .append("</pubDate></item>\n");
        }
        return new Response(200, "application/rss+xml; charset=UTF-8",
                b.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
