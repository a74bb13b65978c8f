/*
 * Lists NoteInfo entries as rows with a name, a channel line and an update time. The rows come
 * from the list given to the constructor or later to setItems. onBindViewHolder passes each row to
 * bindItem, which reads the entry at that position from items. onCreateViewHolder makes this
 * adapter every row's click listener, and onClick forwards the row's position tag to the
 * OnItemClickListener.
 */
package tw.com.solroro.groupnet;

import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.NoteInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GroupItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView descriptionText;
        public TextView timeText;

        public GroupViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(ViewIds.group_name);
            descriptionText = (TextView) itemView.findViewById(ViewIds.group_description);
            timeText = (TextView) itemView.findViewById(ViewIds.group_time);
        }
    }
    public Context context;
    public LayoutInflater inflater;
    /**
     * Kept by reference, and every entry is read as a NoteInfo.
     */
    public ArrayList items;

    public GroupItemAdapter.OnItemClickListener clickListener = null;
    /**
     * Values above zero give a compact row without description and time; zero or below shows both.
     */
    public int viewMode = 0;
    public GroupItemAdapter(Context context, ArrayList items, int viewMode) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.viewMode = viewMode;
    }


    /**
     * Only swaps the reference; a notify call on the adapter is still needed for the RecyclerView
     * to show the new list.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupItemAdapter.GroupViewHolder groupItemViewHolder = (GroupItemAdapter.GroupViewHolder)holder;
        this.bindItem(groupItemViewHolder, position);
    }

    /**
     * Each field is read from the NoteInfo at position in items on every use.
     */
    public void bindItem(GroupItemAdapter.GroupViewHolder itemViewHolder, int position) {
        // The name gets one of two prefixes, chosen by isPublic.
        if (((NoteInfo)items.get(position)).isPublic)
            itemViewHolder.nameText.setText("\uD83D\uDC65" + " "+((NoteInfo)items.get(position)).name);
        else
            itemViewHolder.nameText.setText("\uD83D\uDD12"+" "+((NoteInfo)items.get(position)).name);

        // A deleted group keeps its channel name but gets a marker in front of it.
        if(((NoteInfo)items.get(position)).isGroupDeleted) {
            itemViewHolder.descriptionText.setText("\u274C"+" "+((NoteInfo)items.get(position)).channelName);
        }
        else {
            itemViewHolder.descriptionText.setText(((NoteInfo)items.get(position)).channelName);
        }
        // A time of zero or less clears timeText, so a recycled row shows no time.
        if (((NoteInfo)items.get(position)).updateTimestamp > 0)
            itemViewHolder.timeText.setText(FileUtils.formatDateRelative(((NoteInfo) items.get(position)).updateTimestamp, "HH:mm","yyyy/MM/dd","MM/dd"));
        else
            itemViewHolder.timeText.setText("");
        // a positive view mode hides the description and time
        if (viewMode > 0) {
            // Hidden views take no space with GONE, so the row shrinks to just the name.
            itemViewHolder.descriptionText.setVisibility(View.GONE);
            itemViewHolder.timeText.setVisibility(View.GONE);
        }
        else {
            // Set back to visible because a recycled row may carry GONE from an earlier bind.
            itemViewHolder.descriptionText.setVisibility(View.VISIBLE);
            itemViewHolder.timeText.setVisibility(View.VISIBLE);
        }

        // The tag is the position at bind time, so the listener receives an index into items, not
        // the NoteInfo.
        itemViewHolder.itemView.setTag(position);
    }

    @Override
    public GroupItemAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(LayoutIds.item_group, parent, false);
        // All rows share this adapter as listener and are told apart by their tag.
        itemView.setOnClickListener(this);
        return new GroupItemAdapter.GroupViewHolder(itemView);
    }

    public void setClickListener(GroupItemAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // There is no null check, so setClickListener must run before the first row is clicked.
        clickListener.onItemClick(v, v.getTag());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Object obj);
    }
}
