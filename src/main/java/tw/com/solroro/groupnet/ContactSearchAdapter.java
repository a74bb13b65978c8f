/*
 * Backs a contact search list with ShareItem rows showing name, subtitle, avatar and a selection
 * icon. filteredItems holds the rows on screen. It starts as a copy of items, and filter narrows
 * it by a case-insensitive name match while resetFilter restores it; both then call
 * notifyDataSetChanged. getItemCount and bindItem read only filteredItems, so positions refer to
 * the filtered list. Rows send clicks to this adapter, which passes the row's ShareItem tag to the
 * OnContactClickListener if one is set.
 */
package tw.com.solroro.groupnet;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;
import app.core.ChatClient;

import com.squareup.picasso.Picasso;

import tw.com.solroro.groupnet.Common.CircleTransformation;

import ui.Expandable;
import model.ShareItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ContactSearchAdapter extends RecyclerView.Adapter implements View.OnClickListener, Expandable {

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView subtitleText;
        public ImageView avatarView;
        public ImageView checkIcon;
        public ContactViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(ViewIds.contact_name);
            subtitleText = itemView.findViewById(ViewIds.contact_subtitle);
            avatarView = itemView.findViewById(ViewIds.contact_avatar);
            checkIcon = itemView.findViewById(ViewIds.contact_check);
        }
    }
    public Context context;
    public LayoutInflater inflater;
    /**
     * The list is kept by reference and cast to ShareItem on each read. Changes to it appear once
     * filter or resetFilter runs.
     */
    public ArrayList items;
    /**
     * Holds the same objects as items, so a selected change shows through both lists.
     */
    public ArrayList filteredItems = new ArrayList();

    /**
     * Null until setListener; while null, onClick does nothing.
     */
    public OnContactClickListener listener = null;

    public ContactSearchAdapter(Context context, ArrayList items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        for (int i = 0; i < items.size(); ++i)
            filteredItems.add(items.get(i));
    }

    @Override
    public void setExpanded (boolean expanded) {
    }

    /**
     * Both sides are upper-cased before contains, so "ma" finds "Mark" and "EMMA". An empty s
     * refills the list with every item, and a null s throws on length().
     */
    public void filter(String s) {
        filteredItems.clear();
        if (s.length() > 0) {
            for (int i = 0; i < this.items.size(); ++i) {
                ShareItem shared = (ShareItem) this.items.get(i);
                if (shared.name.toUpperCase().contains((CharSequence)s.toUpperCase()))
                    this.filteredItems.add(shared);

            }
        }
        else {
            for (int i = 0; i < this.items.size(); ++i)
                this.filteredItems.add(this.items.get(i));
        }
        this.notifyDataSetChanged();
    }

    public void bindItem(ContactSearchAdapter.ContactViewHolder holder, int position) {
        ShareItem shared = (ShareItem)this.filteredItems.get(position);
        // The name is shown as is, with no count appended.
        holder.nameText.setText((CharSequence)shared.name);
        holder.subtitleText.setText((CharSequence)shared.subtitle);
        // A non-empty avatar becomes the URL server URL + upload path + "avatarfile/" + avatar,
        // with the default image as placeholder. An empty one loads the default drawable.
        if (!shared.avatar.equals("")) {
            String resourcePath = ChatClient.currentServerUrl+ChatClient.uploadPath+"avatarfile/"+shared.avatar;
            Picasso.get().load(resourcePath).placeholder(DrawableIds.default_avatar).transform(new CircleTransformation()).into(holder.avatarView);
        }
        else {
            Picasso.get().load(DrawableIds.default_avatar).transform(new CircleTransformation()).into(holder.avatarView);
        }
        // Setting the icon in both branches keeps recycled rows from showing a stale mark.
        if (shared.selected) {
            holder.checkIcon.setImageResource(DrawableIds.ic_check_on);
        }
        else {
            holder.checkIcon.setImageResource(DrawableIds.ic_select_off);
        }
        // The ShareItem becomes the row's tag and is what onClick passes on.
        holder.itemView.setTag(shared);
    }


    @Override
    public int getItemCount() {
        return this.filteredItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((ContactSearchAdapter.ContactViewHolder)holder, position);
    }


    @Override
    public ContactSearchAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(LayoutIds.item_contact, parent, false);
        itemView.setOnClickListener(this);
        return new ContactSearchAdapter.ContactViewHolder(itemView);
    }

    /**
     * Rebuilds filteredItems as a full copy of items, as filter("") does.
     */
    public void resetFilter() {
        this.filteredItems.clear();
        for (int i = 0; i < this.items.size(); ++i) {
            this.filteredItems.add(this.items.get(i));
        }
        this.notifyDataSetChanged();
    }

    public void setListener(OnContactClickListener listener) { this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        if(listener != null)
            listener.onItemClick(v, v.getTag());
    }

    public interface OnContactClickListener {
        void onItemClick(View view, Object obj);
    }
}
