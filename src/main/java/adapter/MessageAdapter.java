/*
 * Shows a chat screen's messages in a RecyclerView without keeping its own list: every count and
 * row is read again from FileUtils by cid, expandMode and encrypted, so those fields must be set
 * before the list draws. onCreateViewHolder wires one shared click and long-click listener to
 * seven views of each row. onBindViewHolder tags those views with the row's message, sets side,
 * sender, bubble, quote and read state, then hands the content to bindContent, which uses describe
 * and bindPreviews. Every picture load is tagged with the adapter so pause and resume act on all
 * of them, and bind, attach and detach keep the marked flag on the messages whose rows are
 * attached.
 */
package adapter;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.ImageLoaderHolder;
import app.core.PreviewAdapter;
import app.core.ViewIds;

import model.ChatMessage2;
import model.LinkPreview;

import android.content.Context;
import android.graphics.Color;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.regex.Matcher;

import tw.com.solroro.groupnet.Common.CircleTransformation;
import tw.com.solroro.groupnet.Common.TextSizes;
import tw.com.solroro.groupnet.R;

/**
 * The message list of the chat screen. Its rows are the messages FileUtils.getMessage serves for
 * the chat (cid) in the screen's mode: search results, a note with its comments, or a chat with
 * the messages not yet sent. The user's own messages stand on the right in a right bubble, the
 * others' on the left with the sender's avatar and, in a group, name.
 *
 * Taps and long presses on a row's avatar, bubble, content, picture, text and read state go to
 * the listeners with that view, whose tag is the row's message, and the row's position as an
 * Integer; a tap on the quoted message inside the bubble reports position -1.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /** Characters of a text message shown in its bubble. */
    public static final int TEXT_LIMIT = 500;
    /**
     * Used for strings, resources and the image loader; the constructor also builds the inflater
     * from it.
     */
    public Context context;
    public LayoutInflater inflater;
    /**
     * Together with encrypted and cid, picks which of ChatClient's lists FileUtils.getMessageLists
     * reads. Changing any of them without notifying the adapter leaves the drawn rows out of step
     * with getItemCount.
     */
    public boolean expandMode;
    public boolean encrypted;
    /**
     * The constructor does not set this, so it stays 0 until the caller assigns it.
     */
    public int cid;
    /**
     * In a group, other senders' names are shown and the read state gives a count instead of the
     * plain read text.
     */
    public boolean isGroup;
    /** Set by every tap a row reports; LongPressTouchListener reads and clears it. */
    public boolean isItemClicked = false;
    /**
     * When null, taps still set isItemClicked but nothing is reported.
     */
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    /**
     * position is the row's adapter position boxed as an Integer, or -1 for a tap on the quote.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, Object position);
    }

    public interface OnItemLongClickListener {
        /**
         * The returned value goes back to the view; false lets the view's own long-press handling
         * go on.
         */
        boolean onItemLongClick(View v, Object position);
    }

    /**
     * cid and isGroup are left at their defaults here; the caller assigns them as fields.
     */
    public MessageAdapter(Context context, boolean expandMode, boolean encrypted) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.expandMode = expandMode;
        this.encrypted = encrypted;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /** Unmarks every message of the list; the caller refreshes the view. */
    public void clearSelection() {
        // Fetches each row through getMessage by index, so it touches the same messages the list
        // draws, across all of getMessageLists' lists.
        for (int i = 0; i < getItemCount(); i++) {
            FileUtils.getMessage(cid, i, expandMode, encrypted).selected = false;
        }
    }

    /** Holds back the list's picture downloads, e.g. while the screen is in the background. */
    public void pause() {
        // This works only because every load in this adapter is made with tag(this); a load
        // without that tag would not be held back.
        ImageLoaderHolder.getImageLoader(context).pauseTag(this);
    }

    public void resume() {
        ImageLoaderHolder.getImageLoader(context).resumeTag(this);
    }

    @Override
    public int getItemCount() {
        // Summed from the lists' sizes on every call, e.g. a chat with 20 sent and 2 pending
        // messages gives 22.
        return FileUtils.getMessageCount(cid, expandMode, encrypted);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final MessageViewHolder holder = new MessageViewHolder(inflater.inflate(R.layout.chat_message_row, parent, false));
        // The position is read at tap time through getAdapterPosition, so a recycled holder
        // reports the row it shows now, not the one it was created for.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isItemClicked = true;
                // NO_POSITION appears while a row is being removed or awaits layout; such taps are
                // dropped.
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    itemClickListener.onItemClick(v, v.getId() == R.id.rowQuote ? -1 : holder.getAdapterPosition());
            }
        };
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when nothing handles the press lets the view carry on as if no
                // listener were set.
                if (itemLongClickListener == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return false;
                return itemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
            }
        };
        // The same seven views are tagged in onBindViewHolder; a view added here must be added
        // there too, or its listener gets a view without a message tag.
        for (View v : new View[]{holder.avatarView, holder.bubbleContainer, holder.contentView, holder.contentImage,
                holder.textView, holder.readStatusView, holder.quoteView}) {
            v.setOnClickListener(click);
            v.setOnLongClickListener(longClick);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // The holder never keeps the message; it is fetched by position on each bind.
        ChatMessage2 message = FileUtils.getMessage(cid, position, expandMode, encrypted);
        boolean mine = message.aid == ChatClient.myAid;
        int type = message.type;
        for (View v : new View[]{holder.avatarView, holder.bubbleContainer, holder.contentView, holder.contentImage,
                holder.textView, holder.readStatusView, holder.quoteView}) {
            v.setTag(message);
        }
        // A row already on screen gets no new attach callback when rebound, so the mark has to
        // move here; rows off screen are marked later in onViewAttachedToWindow.
        if (holder.itemView.isAttachedToWindow()) {
            // a row on screen that gets another message passes the mark on
            if (holder.itemView.getTag() instanceof ChatMessage2)
                ((ChatMessage2) holder.itemView.getTag()).marked = false;
            message.marked = true;
        }
        // Must come after the step above, which still reads the previous message from this tag;
        // attach and detach read the new one.
        holder.itemView.setTag(message);

        holder.unreadView.setVisibility(message.isFirstUnread ? View.VISIBLE : View.GONE);
        holder.selectView.setVisibility(message.selected ? View.VISIBLE : View.GONE);
        // Non-highlighted rows are set transparent explicitly, because a recycled row would
        // otherwise keep the highlight of its last message.
        holder.itemView.setBackgroundColor(message.highlighted ? Color.parseColor("#FFFFF3C4") : Color.TRANSPARENT);
        // Arguments follow formatDateRelative's order (today, earlier year, other day of this
        // year), so a message from today shows only hours and minutes.
        holder.timeView.setText(FileUtils.formatDateRelative(message.timestamp, "HH:mm", "yyyy/MM/dd HH:mm", "MM/dd HH:mm"));

        // System and deleted messages sit in the middle with no avatar, sender name, bubble, quote
        // or read state.
        boolean centered = type == ChatMessage2.MessageType.SystemMessage.getCode() || type == ChatMessage2.MessageType.DeletedMessage.getCode();
        holder.lineView.setGravity(centered ? Gravity.CENTER_HORIZONTAL : mine ? Gravity.END : Gravity.START);
        holder.columnView.setGravity(mine ? Gravity.END : Gravity.START);

        // the sender: avatar for others' messages, name in a group
        holder.avatarView.setVisibility(mine || centered ? View.GONE : View.VISIBLE);
        if (!mine && !centered) {
            // With no avatar map, or no entry for this sender, the placeholder is shown.
            String avatar = ChatClient.instance.avatarMap == null ? null : ChatClient.instance.avatarMap.get(message.aid);
            // Cancels a load still running for this view so an earlier sender's avatar cannot land
            // on a reused row after this bind.
            ImageLoaderHolder.getImageLoader(context).cancelRequest(holder.avatarView);
            if (avatar != null && !avatar.equals(""))
                ImageLoaderHolder.getImageLoader(context).load(ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + avatar)
                        .placeholder(DrawableIds.avatarPlaceholder).transform(new CircleTransformation()).tag(this).into(holder.avatarView);
            else
                holder.avatarView.setImageResource(DrawableIds.avatarPlaceholder);
        }
        // The name text is set even when hidden, which keeps the view consistent if visibility
        // changes.
        holder.senderNameView.setVisibility(isGroup && !mine && !centered ? View.VISIBLE : View.GONE);
        holder.senderNameView.setText(message.senderName);

        // the bubble
        holder.isTextOnly = type == ChatMessage2.MessageType.Text.getCode();
        // These flags are reset on every bind, so a reused holder never keeps the bubble side of
        // another message.
        holder.isRightBubble = holder.isTextOnly && mine;
        holder.isLeftBubble = holder.isTextOnly && !mine;
        // Resource 0 clears the background: stickers and centered messages show no bubble.
        if (centered || type == ChatMessage2.MessageType.Sticker.getCode())
            holder.bubbleContainer.setBackgroundResource(0);
        else
            holder.bubbleContainer.setBackgroundResource(mine ? DrawableIds.bubble_right : DrawableIds.bubble_left);
        // Opacity goes back to full on every bind so a reused row never keeps a lowered alpha.
        holder.contentImage.setAlpha(1f);

        // the quoted message of a reply
        if (message.quoteMid > 0 && !centered) {
            holder.quoteView.setVisibility(View.VISIBLE);
            holder.quoteNameView.setText(message.quote.name);
            // The quote goes through describe like the bubble does, so a quoted deleted message
            // shows the recalled text.
            holder.quoteTextView.setText(describe(message.quote.type, message.quote.message, message.quote.extra));
        } else {
            holder.quoteView.setVisibility(View.GONE);
        }
        // A null or empty mention list hides the view.
        holder.tagUsersView.setVisibility(message.tagUsers != null && !message.tagUsers.equals("") ? View.VISIBLE : View.GONE);
        holder.tagUsersView.setText(message.tagUsers);

        // Runs after the quote and mention views are set; it resets and fills only the content
        // area.
        bindContent(holder, message);

        // sent state: waiting, failed, or read by how many
        holder.readStatusView.setVisibility(mine && !centered ? View.VISIBLE : View.GONE);
        if (message.isSendFailed)
            holder.readStatusView.setText(R.string.chatb_send_failed);
        else if (message.mid == 0L)
            holder.readStatusView.setText(R.string.chatb_sending);
        else if (message.readCount <= 0)
            holder.readStatusView.setText("");
        else if (isGroup)
            holder.readStatusView.setText(context.getString(R.string.chatb_read_count, message.readCount));
        else
            holder.readStatusView.setText(R.string.chatb_read);
    }

    /** A row on screen marks its message (the screenshot log reports the marked ones). */
    @Override
    public void onViewAttachedToWindow(MessageViewHolder holder) {
        if (holder.itemView.getTag() instanceof ChatMessage2)
            ((ChatMessage2) holder.itemView.getTag()).marked = true;
    }

    @Override
    public void onViewDetachedFromWindow(MessageViewHolder holder) {
        if (holder.itemView.getTag() instanceof ChatMessage2)
            ((ChatMessage2) holder.itemView.getTag()).marked = false;
    }

    /** Fills the bubble's picture and text for the message's type. */
    public void bindContent(MessageViewHolder holder, ChatMessage2 message) {
        int type = message.type;
        // Every bind first returns the row to a plain text row (body size, no picture, no
        // previews, text shown), so each branch below only turns on what its type needs.
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.bodySize);
        holder.contentImage.setVisibility(View.GONE);
        // Stops an earlier picture load from landing in this reused view.
        ImageLoaderHolder.getImageLoader(context).cancelRequest(holder.contentImage);
        holder.previewList.setVisibility(View.GONE);
        holder.textView.setVisibility(View.VISIBLE);
        // The default text from describe; the file and audio branch appends progress to it, and
        // the text branch may replace it with a shortened form.
        holder.textView.setText(describe(type, message.message, message.extra));
        // Thumbnail base: the server folder kept in extra, as the upload code stores it, with the
        // stored name in extra2 added by the branches.
        String thumbnails = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + message.extra + "/";

        if (type == ChatMessage2.MessageType.Photo.getCode()) {
            holder.textView.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.VISIBLE);
            // A photo with no id yet and a local file that exists is shown from the device, scaled
            // to fit 400×400 but never enlarged.
            if (message.mid == 0L && message.localData != null && !message.localData.equals("") && new File(message.localData).exists()) {
                // not uploaded yet: the picture on the device
                ImageLoaderHolder.getImageLoader(context).load(new File(message.localData)).resize(400, 400).centerInside().onlyScaleDown().tag(this).into(holder.contentImage);
            } else {
                // A GIF's thumbnail is a JPEG: a stored name ending in "gif" has that ending
                // replaced by "jpg", e.g. "a.gif" becomes "a.jpg".
                String name = FileUtils.getFileExtension(message.extra2).equals("gif") ? message.extra2.replaceAll("gif$", "jpg") : message.extra2;
                ImageLoaderHolder.getImageLoader(context).load(thumbnails + name).placeholder(DrawableIds.placeholder).tag(this).into(holder.contentImage);
            }
        } else if (type == ChatMessage2.MessageType.Video.getCode()) {
            holder.contentImage.setVisibility(View.VISIBLE);
            // A video's thumbnail is its stored name plus ".jpg"; the text stays visible with the
            // description from describe.
            ImageLoaderHolder.getImageLoader(context).load(thumbnails + message.extra2 + ".jpg").placeholder(DrawableIds.placeholder).tag(this).into(holder.contentImage);
        } else if (type == ChatMessage2.MessageType.Sticker.getCode()) {
            holder.textView.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.VISIBLE);
            // getIdentifier returns 0 when the app has no drawable of that name; a sticker bundled
            // with the app is shown locally, any other is loaded from the server's sticker folder.
            int id = context.getResources().getIdentifier(message.message.replace(".png", ""), "drawable", context.getPackageName());
            if (id != 0)
                holder.contentImage.setImageResource(id);
            else
                ImageLoaderHolder.getImageLoader(context).load(ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + message.message).tag(this).into(holder.contentImage);
        } else if (type == ChatMessage2.MessageType.File.getCode() || type == ChatMessage2.MessageType.Audio.getCode()) {
            holder.contentImage.setVisibility(View.VISIBLE);
            holder.contentImage.setImageResource(type == ChatMessage2.MessageType.Audio.getCode() ? DrawableIds.audioIcon : DrawableIds.fileIcon);
            // A negative percent is shown as 0.
            if (message.attachmentState.downloading)
                holder.textView.append("\n" + context.getString(R.string.chatb_downloading, Math.max(0, message.attachmentState.percent)));
        } else if (type == ChatMessage2.MessageType.Text.getCode()) {
            // a long text shows its beginning; a tap on it opens the whole text
            message.truncated = message.message.length() > TEXT_LIMIT;
            if (message.truncated)
                holder.textView.setText(message.message.substring(0, TEXT_LIMIT) + "…");
            // Only text messages get link previews; other types keep the list hidden.
            bindPreviews(holder, message);
        }
    }

    /** The one-line text a message of this type shows, in its bubble or as a quote. */
    public String describe(int type, String text, String extra) {
        // Deleted wins over everything; note, gallery, form, audio and video wrap the text in
        // their string; a link with no text falls back to extra; all other types return text
        // unchanged, which may be null.
        if (type == ChatMessage2.MessageType.DeletedMessage.getCode())
            return context.getString(R.string.chatb_message_recalled);
        if (type == ChatMessage2.MessageType.Note.getCode())
            return context.getString(R.string.chatb_note_message, text);
        if (type == ChatMessage2.MessageType.Gallery.getCode())
            return context.getString(R.string.chatb_gallery_message, text);
        if (type == ChatMessage2.MessageType.DynamicForm.getCode())
            return context.getString(R.string.chatb_form_message, text);
        if (type == ChatMessage2.MessageType.Audio.getCode())
            return context.getString(R.string.chatb_audio_message, text);
        if (type == ChatMessage2.MessageType.Video.getCode())
            return context.getString(R.string.chatb_video_message, text);
        if (type == ChatMessage2.MessageType.OuterLink.getCode() && (text == null || text.equals("")))
            return extra;
        return text;
    }

    /** Shows the summaries of the links in a text message under its text. */
    public void bindPreviews(MessageViewHolder holder, ChatMessage2 message) {
        // Links are found only the first time, then kept in linkPreviews, so later binds reuse the
        // same previews and never rescan an edited text.
        if (message.linkPreviews.isEmpty()) {
            Matcher matcher = Patterns.WEB_URL.matcher(message.message);
            while (matcher.find()) {
                String url = matcher.group();
                // Matches with no http or https scheme are skipped, so a bare domain gets no
                // preview.
                if (!url.toLowerCase().startsWith("http"))
                    continue;
                LinkPreview preview = new LinkPreview();
                preview.url = url;
                message.linkPreviews.add(preview);
            }
        }
        // Messages still sending (mid 0) never show previews; the list stays hidden as bindContent
        // left it.
        if (message.linkPreviews.isEmpty() || message.mid == 0L)
            return;
        holder.previewList.setVisibility(View.VISIBLE);
        // A new PreviewAdapter is built on every bind of the row.
        holder.previewList.setAdapter(new PreviewAdapter(context, message));
    }

    /** The views of one message row. */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView unreadView;
        public LinearLayout lineView;
        public LinearLayout columnView;
        public ImageView selectView;
        public ImageView avatarView;
        public TextView senderNameView;
        public View bubbleContainer;
        public View quoteView;
        public TextView quoteNameView;
        public TextView quoteTextView;
        public TextView tagUsersView;
        public View contentView;
        public ImageView contentImage;
        public TextView textView;
        public RecyclerView previewList;
        public TextView readStatusView;
        public TextView timeView;
        /** A text message: its bubble's background is what a press changes. */
        public boolean isTextOnly;
        /**
         * Set only for text messages the user sent; isLeftBubble covers text from others.
         */
        public boolean isRightBubble;
        public boolean isLeftBubble;

        public MessageViewHolder(View itemView) {
            super(itemView);
            unreadView = itemView.findViewById(R.id.rowUnread);
            lineView = itemView.findViewById(R.id.rowLine);
            columnView = itemView.findViewById(R.id.rowColumn);
            selectView = itemView.findViewById(R.id.rowSelect);
            avatarView = itemView.findViewById(ViewIds.senderAvatar);
            senderNameView = itemView.findViewById(R.id.rowSenderName);
            bubbleContainer = itemView.findViewById(ViewIds.messageBubble);
            quoteView = itemView.findViewById(R.id.rowQuote);
            quoteNameView = itemView.findViewById(R.id.rowQuoteName);
            quoteTextView = itemView.findViewById(R.id.rowQuoteText);
            tagUsersView = itemView.findViewById(R.id.rowTagUsers);
            contentView = itemView.findViewById(ViewIds.messageContent);
            contentImage = itemView.findViewById(ViewIds.mediaThumbnail);
            textView = itemView.findViewById(ViewIds.messageText);
            previewList = itemView.findViewById(R.id.rowPreviews);
            // The horizontal layout manager is set once here because the holder, and with it this
            // list, is reused across binds.
            previewList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            readStatusView = itemView.findViewById(ViewIds.readStatus);
            timeView = itemView.findViewById(R.id.rowTime);
        }
    }
}
