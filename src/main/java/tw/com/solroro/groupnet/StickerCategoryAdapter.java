/*
 * Shows sticker categories from the shared ChatClient list behind one extra leading entry,
 * highlighting selected entries, and reports taps to a listener. Position 0 is the extra entry,
 * drawn with a fixed placeholder and highlighted by the flag set through setRecentSelected. Each
 * later position maps to the category one index earlier. Category icons come from a bundled
 * drawable when one is found, otherwise from the server's sticker folder.
 */
package tw.com.solroro.groupnet;

import com.squareup.picasso.Picasso;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.StickerCategory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

public class StickerCategoryAdapter extends RecyclerView.Adapter {
    public Context context;
    public LayoutInflater inflater;
    public OnCategoryClickListener listener;
    public String TAG = "StickerCategoryRecyclerViewAdapter";
    /**
     * Highlight state for position 0 only; categories carry their own selected flag.
     */
    public boolean selected = false;

    public StickerCategoryAdapter(Context context) {
        this.listener = null;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public StickerCategoryAdapter.StickerCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(LayoutIds.stickerCategoryItem, parent, false);
        return new StickerCategoryAdapter.StickerCategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((StickerCategoryViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // One more than the category count because of the leading entry: three categories give
        // four items, and an empty list still gives one.
        return ChatClient.instance.stickerCategoryList.size() + 1;
    }

    public void bind(StickerCategoryViewHolder holder, final int position) {
        if (position == 0) {
            Picasso.get().load(DrawableIds.placeholder).into(holder.icon);
            if (this.selected)
                holder.container.setBackgroundResource(DrawableIds.selectedBackground);
            else
                holder.container.setBackgroundResource(0);
        } else {
            // Position 2, for example, shows category index 1.
            StickerCategory category = (StickerCategory) ChatClient.instance.stickerCategoryList.get(position - 1);
            String fileName = category.categoryFilename;
            String drawableName = fileName.replace ( ".png" , "" );
            int id = this.context.getResources().getIdentifier(drawableName, "drawable", this.context.getPackageName());
            if (id != 0)
                holder.icon.setImageResource(id);
            else {
                String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + fileName;
                Picasso.get().load(url).into(holder.icon);
            }
            // Every bind sets a background in both branches; resource 0 removes it, so a recycled
            // row never keeps an earlier row's highlight.
            if (category.selected)
                holder.container.setBackgroundResource(DrawableIds.selectedBackground);
            else
                holder.container.setBackgroundResource(0);
        }

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerCategoryAdapter.this.listener != null) {
                    // The position passed on still counts the leading entry, so a listener must
                    // subtract one to index the category list.
                    StickerCategoryAdapter.this.listener.onCategoryClick(v, position);
                }
            }
        });
    }


    public void setListener(StickerCategoryAdapter.OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the adapter; the new highlight appears the next time position 0 is bound.
     */
    public void setRecentSelected(boolean selected) {
        this.selected = selected;
    }


    public static class StickerCategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public RelativeLayout container;

        public StickerCategoryViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(ViewIds.categoryIcon);
            this.container = (RelativeLayout) itemView.findViewById(ViewIds.categoryContainer);
        }
    }


    public interface OnCategoryClickListener {
        void onCategoryClick(View v, int position);
    }
}
