package tw.com.solroro.groupnet;

import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.GalleryInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter for the group/channel list (RecyclerView).
 *
 * Displays each group with a title (prefixed with lock/group emoji),
 * a status/subtitle line, and a timestamp.  Supports two modes:
 * full mode (with time and status) and compact mode (title only).
 *
 * 群組/頻道清單的適配器（RecyclerView）。
 * 顯示每個群組的標題（前置鎖定/群組表情符號）、狀態/副標題和時間戳。
 * 支援兩種模式：完整模式（含時間和狀態）和精簡模式（僅標題）。
 */
public class GroupListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Elements are GalleryInfo; bindItem casts each one.
     */
    public ArrayList items;
    public OnGroupClickListener itemClickListener = null;
    public Context context;
    public LayoutInflater inflater;
    /**
     * Any value above 0 selects compact mode, which hides the status and time lines.
     */
    public int hideStats = 0;

    /** Callback interface for group list item click events. / 群組清單項目點擊事件的回呼介面。 */
    public interface OnGroupClickListener {
        void onItemClick(View view, Object obj);
    }

    /** Sets the group item click listener. / 設定群組項目點擊監聽器 */
    public void setOnItemClickListener(OnGroupClickListener listener) {
        itemClickListener = listener;
    }

    public GroupListAdapter(Context context, ArrayList items, int hideStats) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.hideStats = hideStats;
    }

    /** Replaces the underlying data list. / 替換底層資料清單 */
    public void setItems(ArrayList items) {
        // Does not notify the view; the caller must refresh after swapping the list.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GroupViewHolder) holder, position);
    }

    /** Binds group data to the ViewHolder fields. / 將群組資料綁定到 ViewHolder 欄位 */
    public void bindItem(GroupViewHolder viewHolder, final int index) {
        String displayTitle = "";
        if (((GalleryInfo) items.get(index)).isPublic) {
            /** Group chat: prefix with group emoji. / 群組：前置群組表情符號 */
            displayTitle += "👥 " + ((GalleryInfo) items.get(index)).name;
        } else {
            /** Otherwise: prefix with lock emoji. / 其他：前置鎖定表情符號 */
            displayTitle += "🔒 " + ((GalleryInfo) items.get(index)).name;
        }
        viewHolder.titleText.setText(displayTitle);
        String displayStats = "";
        if (((GalleryInfo) items.get(index)).isGroupDeleted) {
            displayStats += "❌ " + ((GalleryInfo) items.get(index)).channelName;
        } else {
            displayStats = ((GalleryInfo) items.get(index)).channelName;
        }
        viewHolder.statusText.setText(displayStats);

        // Only a positive timestamp is formatted. The three patterns are all handed to
        // formatDateRelative, which picks among them.
        if (((GalleryInfo) items.get(index)).updateTimestamp > 0) {
            String displayDate = FileUtils.formatDateRelative(
                    ((GalleryInfo) items.get(index)).updateTimestamp,
                    "HH:mm", "yyyy/MM/dd", "MM/dd");

            viewHolder.timeText.setText(displayDate);
        } else {
            viewHolder.timeText.setText("");
        }

        /** Full mode vs compact mode visibility. / 完整模式 vs 精簡模式的可見性 */
        if (hideStats > 0) {
            viewHolder.statusText.setVisibility(View.GONE);
            viewHolder.timeText.setVisibility(View.GONE);
        } else {
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.timeText.setVisibility(View.VISIBLE);
        }

        // The position is stored as an Integer tag and handed to the listener as obj in onClick.
        viewHolder.itemView.setTag(index);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(LayoutIds.groupItemLayout, parent, false);
        view.setOnClickListener(this);
        return new GroupViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // itemClickListener must be set before the first click; it is not checked for null.
        itemClickListener.onItemClick(v, v.getTag());
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView statusText;
        public TextView titleText;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(ViewIds.groupTitle);
            statusText = (TextView) itemView.findViewById(ViewIds.groupStatus);
            timeText = (TextView) itemView.findViewById(ViewIds.groupTime);
        }
    }
}
