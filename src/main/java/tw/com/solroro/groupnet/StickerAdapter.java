/*
 * Shows the pending stickers held by the shared ChatClient instance as tappable icons and reports
 * the tapped position to a listener. Count and items are read from that global list on every call,
 * so a change to it needs a notify call on this adapter before the view matches. Each icon comes
 * from a bundled drawable when one exists, otherwise from the server.
 */
package tw.com.solroro.groupnet;

import com.squareup.picasso.Picasso;

import app.core.ChatClient;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.Sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class StickerAdapter extends RecyclerView.Adapter {
    public Context context;
    public LayoutInflater inflater;
    public OnStickerClickListener listener;
    public String TAG = "StickerRecyclerViewAdapter";

    public StickerAdapter(Context context) {
        this.listener = null;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public StickerAdapter.StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(LayoutIds.stickerItem , parent, false);
        return new StickerAdapter.StickerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((StickerViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return ChatClient.instance.pendingStickerList.size();
    }

    public void bind(StickerViewHolder holder, final int position) {
        Sticker sticker = (Sticker) ChatClient.instance.pendingStickerList.get(position);
        String fileName = sticker.fileName;
        // Every ".png" is removed to form a resource name, so "cat_01.png" looks up drawable
        // cat_01. getIdentifier returns 0 when no such drawable is bundled, which sends the load
        // to the server's sticker folder under the full file name.
        String drawableName = fileName.replace ( ".png" , "" );
        int id = this.context.getResources().getIdentifier(drawableName, "drawable", this.context.getPackageName());
        if (id != 0)
            holder.icon.setImageResource(id);
        else {
            String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + fileName;
            Picasso.get().load(url).into(holder.icon);
        }

        // The listener receives the position captured when this row was bound. A new click handler
        // replaces the old one on every bind, and the listener is looked up at tap time, so one
        // set after binding still gets taps.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerAdapter.this.listener != null) {
                    StickerAdapter.this.listener.onStickerClick(position);
                }
            }
        });

    }

    public void setListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public StickerViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(ViewIds.stickerIcon);
        }
    }

    public interface OnStickerClickListener {
        void onStickerClick(int position);
    }


}
