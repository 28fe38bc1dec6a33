/*
 * A RecyclerView adapter backed by a live query. The listener added in the constructor replaces
 * the whole list of child snapshots on every change, calls notifyDataSetChanged and then the
 * onDataChanged hook. Rows are made by inflating the layout and calling the view-holder class's
 * one-View constructor by reflection. Binding deserialises the child into the model class, stores
 * it on the item view's tag and hands it to populateViewHolder, which subclasses implement.
 */
package simpson.simpson.database;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the children of a query live, in the query's order, and shows each in a row made from
 * the layout. The item bound to a row is kept as its item view's tag.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final Class<T> modelClass;
    private final int modelLayout;
    private final Class<VH> viewHolderClass;
    /**
     * Replaced wholesale on each change, so positions always match the query's latest result; no
     * per-item change events are produced.
     */
    private final List<DataSnapshot> snapshots = new ArrayList<>();

    public FirebaseRecyclerAdapter(Class<T> modelClass, int modelLayout, Class<VH> viewHolderClass, Query query) {
        this.modelClass = modelClass;
        this.modelLayout = modelLayout;
        this.viewHolderClass = viewHolderClass;
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A full reload. Clearing first makes removed children vanish, and the list takes
                // the order of getChildren, which is the query's order.
                snapshots.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    snapshots.add(child);
                }
                notifyDataSetChanged();
                // Comes after notifyDataSetChanged, so a subclass already sees the new count, e.g.
                // 0 when the last child was removed.
                onDataChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    public T getItem(int position) {
        // Deserialised anew on every call; a position out of range throws
        // IndexOutOfBoundsException.
        return snapshots.get(position).getValue(modelClass);
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(modelLayout, parent, false);
        try {
            // getConstructor finds only a public constructor taking exactly one View, as
            // MessageViewHolder has; any reflective failure is rethrown as IllegalStateException.
            return viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        T item = getItem(position);
        // The tag is set before populateViewHolder, so the subclass, or a click handler later, can
        // read the item back from the row, as MessageViewHolder.getMessage does.
        holder.itemView.setTag(item);
        populateViewHolder(holder, item, position);
    }

    protected abstract void populateViewHolder(VH holder, T item, int position);

    /** Called after each change of the data, with or without items. */
    protected void onDataChanged() {
    }
}
