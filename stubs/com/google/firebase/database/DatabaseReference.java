// Stand-in for Firebase's Realtime Database DatabaseReference (not served here): writes go to the
// in-memory tree of FirebaseDatabase, objects mapped to JSON by Gson as Firebase maps them.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.util.Arrays;

public class DatabaseReference extends Query {

    static final Gson GSON = new Gson();

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null);
    }

    public DatabaseReference child(String pathString) {
        // Any characters are accepted here; Firebase throws a DatabaseException for paths holding
        // '.', '#', '$', '[' or ']'.
        String[] more = pathString.replaceAll("^/+|/+$", "").split("/+");
        String[] childPath = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, childPath, path.length, more.length);
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value == null ? null : GSON.toJsonTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
