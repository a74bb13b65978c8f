/*
 * Shows the shared ChatClient recent-sticker list as tappable icons and reports the tapped
 * position to a listener. Count and items are read from that global list on every call, so a
 * change to it needs a notify call on this adapter before the view matches. Icons come from a
 * bundled drawable named after the file without ".png", or from the server's sticker folder when
 * there is none.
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

public class StickerSearchAdapter extends RecyclerView.Adapter {

    public Context context;
    public LayoutInflater inflater;
    public OnSearchStickerClickListener listener;
    public String TAG = "StickerSearchListRVA";

    public StickerSearchAdapter(Context context) {
        this.listener = null;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public StickerSearchAdapter.StickerSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(LayoutIds.stickerSearchItem, parent, false);
        return new StickerSearchAdapter.StickerSearchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((StickerSearchViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return ChatClient.instance.recentStickerList.size();
    }

    public void bind(StickerSearchViewHolder holder, final int position) {
        Sticker sticker = (Sticker) ChatClient.instance.recentStickerList.get(position);
        String fileName = sticker.fileName;
        String drawableName = fileName.replace ( ".png" , "" );
        // A result of 0 means no bundled drawable has that name, such as "smile.png" with no
        // drawable smile, so the image is loaded from the server by its full file name.
        int id = this.context.getResources().getIdentifier(drawableName, "drawable", this.context.getPackageName());
        if (id != 0)
            holder.icon.setImageResource(id);
        else {
            String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + fileName;
            Picasso.get().load(url).into(holder.icon);
        }

        // The bound position is captured here, and the listener is looked up at tap time, so a
        // listener set after binding still receives taps.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerSearchAdapter.this.listener != null) {
                    StickerSearchAdapter.this.listener.onSearchStickerClick(position);
                }
            }
        });

    }

    public void setListener(OnSearchStickerClickListener listener) {
        this.listener = listener;
    }

    public static class StickerSearchViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public StickerSearchViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(ViewIds.searchStickerIcon);
        }
    }

    public interface OnSearchStickerClickListener {
        void onSearchStickerClick(int position);
    }

}
