/*
 * Lists the messages that ChatClient.instance.historyMessages holds under categoryId, showing
 * either the first message only or the whole list depending on the expanded flag. getItemCount
 * decides how many rows exist, bindMessage fills each row from the shared map by position, and
 * onClick routes taps on a row or its action button to the registered OnMessageActionListener. The
 * adapter keeps no copy of the messages, so each count and bind reads the map as it is at that
 * moment.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.ImageLoaderHolder;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.ChatMessage;
import model.ChatMessage2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.solroro.groupnet.Common.TextSizes;

/**
 * Adapter for the message list of one category (RecyclerView).
 *
 * Shows the messages stored for the category; while {@code expanded} is set
 * only the first one is shown, otherwise all of them.  Each row has an
 * action button.
 *
 * 單一分類訊息清單的適配器（RecyclerView）。
 * 顯示該分類儲存的訊息；{@code expanded} 為真時只顯示第一則，否則全部顯示。
 * 每列有一個動作按鈕。
 */
public class ChatMessageAdapter extends RecyclerView.Adapter implements
        View.OnClickListener {
    public Context context;
    public LayoutInflater inflater;
    /**
     * Starts true, so a new adapter shows at most one row until toggleExpanded is called.
     */
    public boolean expanded = true;
    public OnMessageActionListener itemListener = null;

    public int categoryId; // Historical item is supposed to associate with a category.
                            // 歷史項目應與一個分類關聯。

    public interface OnMessageActionListener {
        void onItemClick(View view);

        /**
         * Receives the action button view and the tag bindMessage set on it, which is the bound
         * ChatMessage.
         */
        void onItemAction(View view, Object obj);
    }

    public ChatMessageAdapter(Context context, int categoryId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.categoryId = categoryId;
    }

    /**
     * Only flips the flag; it does not itself notify the RecyclerView of the change.
     */
    public void toggleExpanded() {
        if (expanded) {
            expanded = false; // 轉換狀態
        } else {
            expanded = true;
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setItemListener(OnMessageActionListener listener) {
        itemListener = listener;
    }

    @Override
    public int getItemCount() {
        // A category with no entry in the map yields 0 rows, which also keeps bindMessage from
        // being called for it. Example: with five stored messages, expanded gives 1 and collapsed
        // gives 5; with an empty list both give 0.
        if (ChatClient.instance.historyMessages.containsKey(categoryId)) {
            if (expanded) {
                if (ChatClient.instance.historyMessages.get(categoryId).size() >= 1) {
                    return 1;
                } else return 0;
            } else {
                return ChatClient.instance.historyMessages.get(categoryId).size();
            }
        } else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    public void bindMessage(MessageViewHolder viewHolder, final int index) {
        // Relies on getItemCount having returned a positive count for this category, so the key
        // exists and index is below the list size.
        ChatMessage item = ChatClient.instance.historyMessages.get(categoryId).get(index);
        viewHolder.titleText.setText(item.creatorName);
        viewHolder.detailText.setText(item.message);

        viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
        viewHolder.detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.bodySize); // 顯示內文

        // Both the action button and the row carry the message as tag; onClick passes the button's
        // tag to onItemAction.
        viewHolder.actionView.setTag(item);
        viewHolder.itemView.setTag(item);

        /**
         * Display the related icon according to the type of the item (message).
         * 根據訊息項目的類型顯示相關圖示。
         */
        if (item.type == ChatMessage2.MessageType.Text.getCode()) {
            viewHolder.thumbView.setImageResource(DrawableIds.textIcon);
        } else if (item.type == ChatMessage2.MessageType.Photo.getCode()) {
            // Remote thumbnails are addressed with extra as the folder and extra2 as the file name
            // under the upload path's thumbnails directory.
            String path = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + item.extra + "/" + item.extra2;

            if (FileUtils.getFileExtension(item.extra2).equals("gif")) {
                // The regex anchors "gif" at the end, so only the extension is swapped: "clip.gif"
                // becomes "clip.jpg", while a "gif" elsewhere in the name stays.
                String jpgName = item.extra2.replaceAll("gif$", "jpg");
                path = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + item.extra + "/" + jpgName;
            }

            ImageLoaderHolder.getImageLoader(context).load(path).into(viewHolder.thumbView);
        } else if (item.type == ChatMessage2.MessageType.File.getCode()) {
            viewHolder.thumbView.setImageResource(DrawableIds.fileIcon);
        } else if (item.type == ChatMessage2.MessageType.Audio.getCode()) {
            viewHolder.thumbView.setImageResource(DrawableIds.audioIcon);
        } else if (item.type == ChatMessage2.MessageType.Video.getCode()) {
            // Video thumbnails are always requested as extra2 with ".jpg" appended, e.g.
            // "movie.mp4" becomes "movie.mp4.jpg".
            String path = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + item.extra + "/" + item.extra2 + ".jpg";

            ImageLoaderHolder.getImageLoader(context).load(path).into(viewHolder.thumbView);
        } else {
            // Unknown type codes fall back to the text icon.
            viewHolder.thumbView.setImageResource(DrawableIds.textIcon);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(LayoutIds.messageItemLayout, parent,
                false);
        // One adapter instance listens for both the action button and the whole row; onClick tells
        // them apart by view id.
        view.findViewById(ViewIds.messageAction).setOnClickListener(this);
        view.setOnClickListener(this);
        return new MessageViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are dropped.
        if (itemListener != null) {
            if (v.getId() == ViewIds.messageAction) {
                itemListener.onItemAction(v, v.getTag());
            } else {
                itemListener.onItemClick(v);
            }
        }
    }
     /** Holds references to message views. / 持有訊息視圖的引用。 */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView detailText;
        public ImageView thumbView;
        public ImageView actionView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(ViewIds.messageTitle);
            detailText = (TextView) itemView
                    .findViewById(ViewIds.messageDetail);
            thumbView = (ImageView) itemView.findViewById(ViewIds.messageThumb);
            actionView = (ImageView) itemView
                    .findViewById(ViewIds.messageAction);
        }
    }

}
