// Stand-in for Firebase's Realtime Database DataSnapshot (not served here): the data at one path
// of the in-memory tree, its children in the query's order.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final JsonElement value;
    private final String orderByChild;

    DataSnapshot(DatabaseReference ref, JsonElement value, String orderByChild) {
        this.ref = ref;
        this.value = value;
        this.orderByChild = orderByChild;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public <T> T getValue(Class<T> valueType) {
        // Gson fills fields directly, private ones included. Firebase's own mapper uses only
        // public fields, getters and setters and needs a no-argument constructor.
        return value == null ? null : DatabaseReference.GSON.fromJson(value, valueType);
    }

    /** Ordered by key, or by the ordering child: missing first, then numbers, then text. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue(), null));
            }
        }
        Comparator<DataSnapshot> byKey = Comparator.comparing(DataSnapshot::getKey);
        if (orderByChild != null) {
            children.sort(Comparator.comparing(this::orderValue, DataSnapshot::compareValues)
                    .thenComparing(byKey));
        } else {
            children.sort(byKey);
        }
        return children;
    }

    private JsonPrimitive orderValue(DataSnapshot child) {
        JsonElement value = child.value.isJsonObject() ? child.value.getAsJsonObject().get(orderByChild) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
    }

    /**
     * In this stub, booleans are compared as the text "false" or "true", and object values count
     * as missing. Firebase puts booleans before numbers and objects after text.
     */
    private static int compareValues(JsonPrimitive a, JsonPrimitive b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a.isNumber() && b.isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        if (a.isNumber() != b.isNumber()) {
            return a.isNumber() ? -1 : 1;
        }
        return a.getAsString().compareTo(b.getAsString());
    }
}
