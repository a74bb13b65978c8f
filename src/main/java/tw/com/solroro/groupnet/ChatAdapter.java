/*
 * Feeds a RecyclerView with one row per ChannelInfo from the list passed to the constructor. Each
 * row shows a title, a last-message preview, a relative time, a pin marker, an unread badge and a
 * circular avatar. onCreateViewHolder inflates the row and registers the adapter as click handler
 * on both the row and its action icon. bindView stores the bound ChannelInfo as the tag of both
 * views. onClick uses the clicked view's id to send action-icon taps, with their tagged item, to
 * onActionClick and other taps to onItemClick.
 */
package tw.com.solroro.groupnet;

import com.squareup.picasso.Picasso;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.ChannelInfo;
import model.ChatMessage2;

import tw.com.solroro.groupnet.Common.CircleTransformation;
import tw.com.solroro.groupnet.Common.TextSizes;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    //interface for onclick
    public static interface OnItemActionListener {
        void onItemClick(View view);
        /**
         * Receives the ChannelInfo that bindView tagged on the action icon; onItemClick gets only
         * the row view, whose tag holds the same ChannelInfo.
         */
        void onActionClick(View view, Object item);
    }
    public Context context;
    public LayoutInflater inflater;
    /**
     * Stays null until setOnItemActionListener is called; onClick drops taps while it is null.
     */
    public OnItemActionListener listener = null;
    /**
     * This is the caller's own list object, not a copy, so the caller must notify the adapter
     * after changing it. bindView casts each element to ChannelInfo, so an element of another type
     * throws ClassCastException when its row binds.
     */
    public ArrayList items;
    public ChatAdapter(Context ctx, ArrayList itms) {
        context = ctx;
        inflater = LayoutInflater.from(context);
        items = itms;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder supplies this adapter's holders and returns
        // this ViewHolder type.
        bindView((ViewHolder) viewHolder, position);
    }

    // viewholder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView detailView;
        public TextView timeView;
        public TextView countView;
        public ImageView actionView;
        public ImageView avatarView;
        public RelativeLayout rootLayout;
        public LinearLayout pinLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            // Each child is looked up once per inflated row, so bindView reuses the references on
            // recycled rows. An id missing from the row layout leaves its field null.
            titleView = (TextView) itemView.findViewById(ViewIds.itemTitle);
            detailView = (TextView) itemView.findViewById(ViewIds.itemDetail);
            timeView = (TextView) itemView.findViewById(ViewIds.itemTime);
            countView = (TextView) itemView.findViewById(ViewIds.unreadCount);
            actionView = (ImageView) itemView.findViewById(ViewIds.itemAction);
            avatarView = (ImageView) itemView.findViewById(ViewIds.itemAvatar);
            rootLayout = (RelativeLayout) itemView.findViewById(ViewIds.itemRoot);
            pinLayout = (LinearLayout) itemView.findViewById(ViewIds.itemPin);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(LayoutIds.itemChat, viewGroup, false);
        // The action icon gets its own listener, so its taps reach onClick with the icon as the
        // view, and onClick tells them apart from row taps by id.
        view.findViewById(ViewIds.itemAction).setOnClickListener(this);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    public void bindView(ViewHolder viewHolder, int position) {
        ChannelInfo _channelInfo = (ChannelInfo) items.get(position);
        // Group titles add the member count in parentheses, and a fixed symbol is appended when
        // isHint is false. For example, name Team with 5 members and isHint false gives Team (5)
        // followed by the symbol.
        if (_channelInfo.isGroup) {
            if (_channelInfo.isHint)
                viewHolder.titleView.setText(_channelInfo.name + " (" + _channelInfo.members + ")");
            else
                viewHolder.titleView.setText(_channelInfo.name + " (" + _channelInfo.members + ") \uD83D\uDD07");
        } else {
            if (_channelInfo.isHint)
                viewHolder.titleView.setText(_channelInfo.name);
            else
                viewHolder.titleView.setText(_channelInfo.name + " \uD83D\uDD07");
        }

        // Each listed message type appends a space and a localized label to lastMsg. For example,
        // a Photo with lastMsg Ann: shows Ann: followed by the photo string. Any type not matched
        // here shows lastMsg alone.
        if (_channelInfo.lastMsgType == ChatMessage2.MessageType.Photo.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messagePhoto));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.File.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageFile));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.Video.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageVideo));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.Audio.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageAudio));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.Sticker.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageSticker));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.OuterLink.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageOuterLink));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.Note.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageNote));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.Gallery.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageGallery));
        } else if (_channelInfo.lastMsgType == ChatMessage2.MessageType.DynamicForm.getCode()) {
            viewHolder.detailView.setText(_channelInfo.lastMsg + " " + context.getResources().getString(AppResourceIds.messageDynamicForm));
        } else {
            viewHolder.detailView.setText(_channelInfo.lastMsg);
        }

        viewHolder.timeView.setText(FileUtils.formatDateRelative(_channelInfo.lastTime, "HH:mm", "yyyy/MM/dd", "MM/dd"));

        // INVISIBLE rather than GONE keeps the pin area's space, so pinned and unpinned rows share
        // the same layout.
        if (_channelInfo.isOnTop)
            viewHolder.pinLayout.setVisibility(View.VISIBLE);
        else
            viewHolder.pinLayout.setVisibility(View.INVISIBLE);

        // The count is set even when it is zero; the check further down hides the badge in that
        // case.
        viewHolder.countView.setText(String.valueOf(_channelInfo.unread));

        // A non-empty avatar name loads from avatarfile/ under the server's upload path, with the
        // default avatar shown while loading. An empty name loads the default drawable directly.
        // Both paths crop to a circle, and a null avatar throws on equals.
        if (!_channelInfo.avatar.equals(""))
            Picasso.get().load(ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + _channelInfo.avatar)
                    .placeholder(DrawableIds.defaultAvatar)
                    .transform(new CircleTransformation())
                    .into(viewHolder.avatarView);
        else
            Picasso.get().load(DrawableIds.defaultAvatar)
                    .transform(new CircleTransformation())
                    .into(viewHolder.avatarView);

        // Both views carry the item, so onClick can pass it on without a position lookup. The tags
        // are rewritten on each bind, so a recycled row reports its current item.
        viewHolder.actionView.setTag(_channelInfo);
        viewHolder.itemView.setTag(_channelInfo);

        // Zero or below hides the badge: unread 3 shows 3, and unread 0 hides it.
        if (_channelInfo.unread > 0)
            viewHolder.countView.setVisibility(View.VISIBLE);
        else
            viewHolder.countView.setVisibility(View.INVISIBLE);

        // Apply Text Sizes
        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
        // Sizes are reapplied on every bind from the shared TextSizes values, so rows pick up
        // changed values as they rebind.
        viewHolder.detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.subtitleSize);
        viewHolder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.subtitleSize);
    }
    public void setOnItemActionListener(final OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With a listener set, a view whose id is the action icon's goes to onActionClick with its
        // tagged ChannelInfo. Every other clicked view, the row here, goes to onItemClick.
        if (listener != null) {
            if (view.getId() == ViewIds.itemAction)
                listener.onActionClick(view, view.getTag());
            else
                listener.onItemClick(view);
        }
    }
}
