// Stands in for com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder (expandable RecyclerView
// library, on androidx RecyclerView): the holder of a group row; a click on the row goes to its
// OnGroupClickListener (the adapter), and expand()/collapse() are called when the row is shown open or shut.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;

public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = getBindingAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onGroupClick(position);
        }
    }

    public void expand() {
    }

    public void collapse() {
    }
}
