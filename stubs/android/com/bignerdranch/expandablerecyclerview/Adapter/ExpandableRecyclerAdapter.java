// Stand-in for the expandablerecyclerview 1.x library's ExpandableRecyclerAdapter: a
// RecyclerView.Adapter over a flat list that starts with the parents, all collapsed. Tapping a
// parent row inserts its children below it, or removes them again.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    private final List<Object> items = new ArrayList<>();
    private final List<ParentObject> expanded = new ArrayList<>();

    public ExpandableRecyclerAdapter(Context context, List<ParentObject> parentItemList) {
        items.addAll(parentItemList);
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, Object parentObject);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childObject);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ParentObject ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            final PVH holder = onCreateParentViewHolder(viewGroup);
            // Any tap on the row toggles it, and nothing else is told of the change, whereas the
            // library's adapter can report expansion and collapse to an ExpandCollapseListener.
            holder.itemView.setOnClickListener(v -> toggle(holder.getBindingAdapterPosition()));
            return holder;
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PARENT) {
            onBindParentViewHolder((PVH) holder, position, items.get(position));
        } else {
            onBindChildViewHolder((CVH) holder, position, items.get(position));
        }
    }

    private void toggle(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ParentObject parent = (ParentObject) items.get(position);
        List<Object> children = parent.getChildObjectList();
        int count = children == null ? 0 : children.size();
        if (expanded.remove(parent)) {
            items.subList(position + 1, position + 1 + count).clear();
            notifyItemRangeRemoved(position + 1, count);
        } else {
            expanded.add(parent);
            if (count > 0) {
                items.addAll(position + 1, children);
            }
            notifyItemRangeInserted(position + 1, count);
        }
    }
}
