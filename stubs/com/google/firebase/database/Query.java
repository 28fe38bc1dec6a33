// Stand-in for Firebase's Realtime Database Query (not served here): a path in the in-memory
// tree of FirebaseDatabase, optionally ordered by one child.
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Objects;

public class Query {

    final FirebaseDatabase database;
    final String[] path;
    final String orderByChild;

    Query(FirebaseDatabase database, String[] path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.stopListening(this, listener);
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(new DatabaseReference(database, path), database.read(path), orderByChild);
    }

    /** A write at this path, above it or below it changes what this query sees. */
    boolean overlaps(String[] written) {
        int common = Math.min(written.length, path.length);
        return Arrays.equals(Arrays.copyOf(written, common), Arrays.copyOf(path, common));
    }

    boolean sameLocation(Query other) {
        return Arrays.equals(path, other.path) && Objects.equals(orderByChild, other.orderByChild);
    }
}
