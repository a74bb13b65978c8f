/*
 * Shows a list of GalleryPhoto thumbnails from the thumbnails list, each loaded from the server
 * and overlaid with a check mark for selection mode. bindThumbnail wires both click and long-click
 * on the image to the registered listeners, passing the bound position, and draws the check icon
 * from the item's selected flag. Mode changes through setSelectMode take effect only on rows bound
 * afterwards, as the setter does not notify the view.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.ImageLoaderHolder;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.GalleryPhoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter for thumbnail images in a photo gallery (RecyclerView).
 *
 * Displays thumbnail previews with optional checkbox selection
 * and supports click/long-click callbacks for item interaction.
 *
 * 相簿縮圖圖片的適配器（RecyclerView）。
 * 顯示縮圖預覽，支援核取方塊選取，並提供項目互動的點擊/長按回呼。
 */
public class ThumbnailAdapter extends RecyclerView.Adapter {
    /**
     * Replaced by the constructor's list, so the adapter reads the caller's list directly; every
     * element must be a GalleryPhoto or binding fails with a ClassCastException.
     */
    public ArrayList thumbnails = new ArrayList();
    public boolean selectMode = false;
    public OnThumbnailLongClickListener longClickListener = null;
    public OnThumbnailClickListener clickListener = null;
    public Context context;
    public LayoutInflater inflater;

    /** Callback interface for single click. / 單擊回呼介面 */
    public interface OnThumbnailClickListener {
        void onItemClick(int position);
    }

    /** Callback interface for long click. / 長按回呼介面 */
    public interface OnThumbnailLongClickListener {
        boolean onItemLongClick(int position);
    }

    public void setOnItemClickListener(OnThumbnailClickListener listener) {
        clickListener = listener;
    }


    public void setOnItemLongClickListener(OnThumbnailLongClickListener listener) {
        longClickListener = listener;
    }

    public ThumbnailAdapter(Context context, ArrayList items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        thumbnails = items;
    }

    public boolean isSelectMode() {
        return this.selectMode;
    }

    /** Switch to select mode to show/hide check marks. / 切換至選取模式以顯示/隱藏勾選標記 */
    public void setSelectMode(boolean flag) {
        this.selectMode = flag;
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumbnail((ThumbnailViewHolder) holder, position);
    }

    /**
     * The listeners are created per bind and capture index, so a tap reports the position the row
     * had when it was last bound. Listener fields are read at tap time, so setting a listener
     * after binding still works.
     */
    public void bindThumbnail(ThumbnailViewHolder viewHolder, final int index) {
        GalleryPhoto item = (GalleryPhoto) thumbnails.get(index);

        /** Load thumbnail from server / 從伺服器載入縮圖 */
        String path = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + item.path + "/" + item.uuid;
        // The photo's path serves as the folder and uuid as the file name under the thumbnails
        // directory of the upload path.
        ImageLoaderHolder.getImageLoader(context).load(path).into(viewHolder.thumbView);
        viewHolder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onItemClick(index);
            }
        });
        viewHolder.thumbView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null)
                    return longClickListener.onItemLongClick(index);
                // Without a listener the long press is reported as not handled.
                return false;
            }
        });



        /** Show or hide check marks / 顯示或隱藏勾選標記 */
        if (selectMode) {
            viewHolder.checkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check view's space in the layout when not in
            // select mode.
            viewHolder.checkView.setVisibility(View.INVISIBLE);
        }

        // The icon follows item.selected even outside select mode, so the correct mark is already
        // in place when the view becomes visible.
        if (item.selected) {
            viewHolder.checkView.setImageResource(DrawableIds.selectedIcon);
        } else {
            viewHolder.checkView.setImageResource(DrawableIds.unselectedIcon);
        }
        // The tag holds the bound position as an Integer.
        viewHolder.thumbView.setTag(index);
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(LayoutIds.thumbnailItemLayout, parent, false);
        return new ThumbnailViewHolder(view);
    }


    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public ImageView checkView;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(ViewIds.thumbnailView);
            checkView = (ImageView) itemView.findViewById(ViewIds.checkView);
        }
    }
}
