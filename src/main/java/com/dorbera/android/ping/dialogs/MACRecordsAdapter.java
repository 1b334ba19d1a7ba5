/*
 * Supplies one row per MAC string to a RecyclerView, each row showing the MAC and a delete button.
 * Deleting removes the entry from the shared macs list, tells the view which row went, and reposts
 * the list as a sticky event. The recyclerView field has to be assigned before a row tap is
 * handled, because onClick looks up the view holder through it.
 */
package com.dorbera.android.ping.dialogs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.ServerListEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Data adapter for MAC records
 */
public class MACRecordsAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    public static final EventBus eventBus = EventBus.getDefault();
    public final LayoutInflater inflater;
    public RecyclerView recyclerView;
    public List<String> macs;

    public MACRecordsAdapter(final Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public final int getItemCount() {
        // A null list shows zero rows.
        return macs != null ? macs.size() : 0;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder myHolder = (MyViewHolder) holder;
        final String mac = macs.get(position);

        myHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The MAC is looked up when the button is clicked instead of using the bound
                // position, because earlier deletions shift positions. With duplicate entries, the
                // first equal one is removed. For example, deleting b from [a, b, c] removes index
                // 1 and notifies row 1.
                final int record = macs.indexOf(mac);

                if (record >= 0) {
                    macs.remove(record);
                    MACRecordsAdapter.this.notifyItemRemoved(record);
                    // Reposts the same list object that the adapter edits.
                    eventBus.postSticky(new ServerListEvent(null, null, macs));
                }
            }
        });
        myHolder.macText.setText(mac);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View recordView = inflater.inflate(R.layout.mac_record_view, parent, false);

        // Every row shares this adapter as its click listener.
        recordView.setOnClickListener(this);

        return new MyViewHolder(recordView);
    }

    @Override
    public void onClick(final View v) {
        final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
        // Position is -1 when there is no holder or when the adapter has no position for it.
        final int position = holder != null ? holder.getAdapterPosition() : -1;

        if (position != -1) {
            final String mac = macs.get(position);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView macText;
        public final Button deleteButton;

        public MyViewHolder(final View itemView) {
            super(itemView);

            macText = itemView.findViewById(R.id.mac_text);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }
}
