// Stand-in for Firebase's Realtime Database (not served here): a small working replacement that
// keeps one in-memory JSON tree per process and tells the listeners of each path about writes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final JsonObject root = new JsonObject();
    final List<Listening> listenings = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;

    /** One listener on one query; single ones are dropped after their first answer. */
    static class Listening {
        final Query query;
        final ValueEventListener listener;
        final boolean single;

        Listening(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    /**
     * Unlike Firebase, whose getInstance throws an IllegalStateException when no default
     * FirebaseApp has been initialized, this stub always returns its single in-memory instance
     * without any app setup.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** Keys of 20 characters that sort in the order they were made. */
    synchronized String nextPushKey() {
        // Push keys in this stub are a dash and 19 decimal digits of clock microseconds, with no
        // random part, unlike Firebase's keys, which add random characters after the timestamp.
        lastPushTime = Math.max(System.currentTimeMillis() * 1000, lastPushTime + 1);
        return String.format("-%019d", lastPushTime);
    }

    synchronized JsonElement read(String[] path) {
        JsonElement node = root;
        for (String segment : path) {
            if (!node.isJsonObject() || !node.getAsJsonObject().has(segment)) {
                return null;
            }
            node = node.getAsJsonObject().get(segment);
        }
        return node;
    }

    /** Writes value (null removes) at a path below the root, dropping nodes left empty. */
    synchronized void write(String[] path, JsonElement value) {
        write(root, path, 0, value);
        for (Listening listening : new ArrayList<>(listenings)) {
            // Every write on, above or below a listened path calls that listener again, even when
            // the data ends up unchanged, whereas Firebase raises a value event only when the data
            // actually changes.
            if (listening.query.overlaps(path)) {
                deliver(listening);
            }
        }
    }

    private static void write(JsonObject parent, String[] path, int index, JsonElement value) {
        String key = path[index];
        if (index == path.length - 1) {
            if (value == null || value.isJsonNull()
                    || (value.isJsonObject() && value.getAsJsonObject().size() == 0)) {
                parent.remove(key);
            } else {
                parent.add(key, value);
            }
            return;
        }
        JsonElement child = parent.get(key);
        if (child == null || !child.isJsonObject()) {
            if (value == null) {
                return;
            }
            child = new JsonObject();
            parent.add(key, child);
        }
        write(child.getAsJsonObject(), path, index + 1, value);
        if (child.getAsJsonObject().size() == 0) {
            parent.remove(key);
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean single) {
        Listening listening = new Listening(query, listener, single);
        listenings.add(listening);
        deliver(listening);
    }

    synchronized void stopListening(Query query, ValueEventListener listener) {
        listenings.removeIf(l -> l.listener == listener && l.query.sameLocation(query));
    }

    /** Posts the data as it is now to the listener on the main thread. */
    private void deliver(final Listening listening) {
        final DataSnapshot snapshot = listening.query.snapshot();
        mainHandler.post(() -> {
            synchronized (FirebaseDatabase.this) {
                if (!listenings.contains(listening)) {
                    return;
                }
                if (listening.single) {
                    listenings.remove(listening);
                }
            }
            listening.listener.onDataChange(snapshot);
        });
    }
}
