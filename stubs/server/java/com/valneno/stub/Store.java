// Part of the stand-in for the network's servers: the in-memory state, loaded from the seed files.
package com.valneno.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** All seed files' top-level keys merged into one root; mutate it under synchronized (Store.lock()). */
public final class Store {
    static final Store INSTANCE = new Store();
    private static final Object LOCK = new Object();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(10000);
    private static JSONObject root = new JSONObject();

    private Store() {
    }

    static void load(File dir) throws Exception {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null)
            throw new IllegalStateException("no seed directory " + dir.getAbsolutePath());
        Arrays.sort(files);
        JSONObject merged = new JSONObject();
        for (File f : files) {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                String key = it.next();
                if (merged.has(key))
                    throw new IllegalStateException("seed key " + key + " repeated in " + f);
                merged.put(key, o.get(key));
            }
        }
        synchronized (LOCK) {
            root = merged;
        }
    }

    public static Object lock() {
        return LOCK;
    }

    public static JSONObject root() {
        return root;
    }

    public static JSONArray users() {
        return root.optJSONArray("users");
    }

    public static JSONObject user(int id) {
        synchronized (LOCK) {
            JSONArray users = users();
            for (int i = 0; i < users.length(); i++)
                if (users.optJSONObject(i).optInt("id") == id)
                    return users.optJSONObject(i);
            return null;
        }
    }

    public static JSONObject userByName(String name) {
        synchronized (LOCK) {
            JSONArray users = users();
            for (int i = 0; i < users.length(); i++)
                if (users.optJSONObject(i).optString("name").equalsIgnoreCase(name))
                    return users.optJSONObject(i);
            return null;
        }
    }

    /** A fresh id for anything the server makes (messages, chats, ...). */
    public static int nextId() {
        return NEXT_ID.incrementAndGet();
    }
}
