/*
 * Lists ChannelInfo rows in a RecyclerView that can be narrowed by name. The caller's list is kept
 * in sourceItems, and rows are drawn from items, a separate list holding the same elements. filter
 * rebuilds items from sourceItems and refreshes the view, leaving sourceItems untouched. Each
 * bound row shows title, preview, relative time, pin marker, unread badge, circular avatar and a
 * selected or unselected status icon, and is tagged with its ChannelInfo. A row tap hands that
 * tagged item to the registered OnItemClickListener.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.ViewIds;

import com.squareup.picasso.Picasso;

import ui.Expandable;

import model.ChannelInfo;
import model.ChatMessage2;

import tw.com.solroro.groupnet.Common.CircleTransformation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ConversationAdapter extends RecyclerView.Adapter implements View.OnClickListener, Expandable {
    //interface for onclick
    public static interface OnItemClickListener {
        /**
         * item is the ChannelInfo that bindView tagged on the tapped row.
         */
        void onItemClick(View view, Object item);
    }
    public Context context;
    public LayoutInflater inflater;
    /**
     * Stays null until setOnItemClickListener is called; onClick does nothing while it is null.
     */
    public OnItemClickListener listener = null;
    /**
     * The displayed subset; it starts as every element of sourceItems and is rebuilt by filter.
     */
    public ArrayList items = new ArrayList();
    /**
     * Held by reference, so additions to the caller's list appear in items only after filter runs
     * again.
     */
    public ArrayList sourceItems;

    public ConversationAdapter(Context ctx, ArrayList source) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        sourceItems = source;
        // Elements are copied one by one so that clearing items during filtering never empties the
        // caller's list. The cast makes a non-ChannelInfo element fail here at construction.
        for (int i = 0; i < sourceItems.size(); i++)
            items.add((ChannelInfo) sourceItems.get(i));
    }
    /**
     * Required by Expandable; expansion has no effect on this list.
     */
    @Override
    public void setExpanded(boolean expanded) {
    }

    /**
     * Case-insensitive substring match on name: text ab keeps Lab Team and ABC but drops Bar. A
     * null text, or a null name while text is non-empty, throws.
     */
    public void filter(String text) {
        items.clear();
        // Empty text skips matching and restores every source item in its original order.
        if(text.length() > 0) {
            for (int i = 0; i < sourceItems.size(); i++) {
                ChannelInfo _channelInfo = (ChannelInfo) sourceItems.get(i);
                if (_channelInfo.name.toUpperCase().contains(text.toUpperCase()))
                    items.add(_channelInfo);
            }
        } else {
            for (int i = 0; i < sourceItems.size(); i++)
                items.add((ChannelInfo) sourceItems.get(i));
        }
        // A single full refresh after rebuilding, since the changes are not tracked row by row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindView((ViewHolder) viewHolder, position);
    }

    // viewholder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView detailView;
        public TextView timeView;
        public TextView countView;
        public ImageView avatarView;
        public ImageView statusView;
        public LinearLayout pinLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(ViewIds.itemTitle);
            detailView = (TextView) itemView.findViewById(ViewIds.itemDetail);
            timeView = (TextView) itemView.findViewById(ViewIds.itemTime);
            avatarView = (ImageView) itemView.findViewById(ViewIds.itemAvatar);
            statusView = (ImageView) itemView.findViewById(ViewIds.itemStatus);
            pinLayout = (LinearLayout) itemView.findViewById(ViewIds.itemPin);
            countView = (TextView) itemView.findViewById(ViewIds.unreadCount);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(LayoutIds.itemConversation, viewGroup, false);
        // The row itself is the click target, and onClick reads its tag to find the item.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    public void bindView(ViewHolder viewHolder, int position) {
        ChannelInfo _channelInfo = (ChannelInfo) items.get(position);
        // Group titles add the member count in parentheses, and a fixed symbol is appended when
        // isHint is false. For example, Team with 5 members and isHint false shows Team (5)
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

        // Listed message types append a space and a localized label to lastMsg, as in a File
        // preview of Bob: plus the file string. Unmatched types show lastMsg alone.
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

        // INVISIBLE keeps the pin area's space, so pinned and unpinned rows line up.
        if (_channelInfo.isOnTop)
            viewHolder.pinLayout.setVisibility(View.VISIBLE);
        else
            viewHolder.pinLayout.setVisibility(View.INVISIBLE);

        // Set even for zero; the visibility check at the end of bindView hides the badge then.
        viewHolder.countView.setText(String.valueOf(_channelInfo.unread));

        // A non-empty avatar name loads from avatarfile/ under the upload path, with the default
        // avatar as placeholder. An empty name loads the default drawable. Both are cropped to a
        // circle, and a null avatar throws on equals.
        if (!_channelInfo.avatar.equals(""))
            Picasso.get().load(ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + _channelInfo.avatar)
                    .placeholder(DrawableIds.defaultAvatar)
                    .transform(new CircleTransformation())
                    .into(viewHolder.avatarView);
        else
            Picasso.get().load(DrawableIds.defaultAvatar)
                    .transform(new CircleTransformation())
                    .into(viewHolder.avatarView);

        // onClick finds the item through this tag. It is rewritten on every bind, so a recycled
        // row reports its current ChannelInfo.
        viewHolder.itemView.setTag(_channelInfo);

        // Set on every bind, so a recycled row never keeps the previous row's selection icon.
        if (_channelInfo.selected)
            viewHolder.statusView.setImageResource(DrawableIds.activeIcon);
        else
            viewHolder.statusView.setImageResource(DrawableIds.inactiveIcon);

        // Only a positive unread count shows the badge.
        if (_channelInfo.unread > 0)
            viewHolder.countView.setVisibility(View.VISIBLE);
        else
            viewHolder.countView.setVisibility(View.INVISIBLE);
    }
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null)
            listener.onItemClick(view, view.getTag());
    }
}
