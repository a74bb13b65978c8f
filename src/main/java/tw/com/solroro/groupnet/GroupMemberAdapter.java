/*
 * Lists group members with name, department, a round avatar and a checked or unchecked mark, and
 * narrows the list by search text. The list given to the constructor is kept as the full set,
 * while a second list holds the members currently shown. filter and showAll rebuild that second
 * list from the first and refresh the view. Each row carries its member as the view tag, and the
 * adapter itself handles row clicks, passing that tag to the registered listener.
 */
package tw.com.solroro.groupnet;

import com.squareup.picasso.Picasso;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;

import ui.Expandable;

import model.TaggedUser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.groupnet.Common.CircleTransformation;

public class GroupMemberAdapter extends RecyclerView.Adapter implements View.OnClickListener, Expandable {

    public Context context;
    public LayoutInflater inflater;
    public GroupMemberAdapter.OnMemberClickListener listener;
    /**
     * Elements must be TaggedUser: the constructor, filter and showAll cast each one and throw
     * ClassCastException otherwise. Later changes to this list appear only after the next filter
     * or showAll.
     */
    public ArrayList members;
    /**
     * Holds the same member objects as members, so a change to a member's selected flag is seen
     * through both lists.
     */
    public ArrayList<TaggedUser> filteredMembers;

    public GroupMemberAdapter(Context context, ArrayList members) {
        this.filteredMembers = new ArrayList();
        this.listener = null;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = members;

        for(int i = 0; i < members.size(); ++i) {
            this.filteredMembers.add((TaggedUser) members.get(i));
        }
    }

    @Override
    public GroupMemberAdapter.GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(LayoutIds.memberItem, parent, false);
        v.setOnClickListener(this);
        return new GroupMemberAdapter.GroupMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((GroupMemberAdapter.GroupMemberViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return this.filteredMembers.size();
    }

    public void bind(GroupMemberAdapter.GroupMemberViewHolder holder, int position) {
        TaggedUser member = (TaggedUser)this.filteredMembers.get(position);
        holder.nameView.setText(member.name);
        holder.titleView.setText(member.departName);
        // avatar must not be null. A non-empty name is fetched from the server's avatarfile
        // folder, showing the placeholder while it loads; an empty name shows the placeholder
        // alone. Both are cropped to a circle.
        if (!member.avatar.equals("")) {
            String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + member.avatar;
            Picasso.get().load(url).placeholder(DrawableIds.avatarPlaceholder).transform(new CircleTransformation()).into(holder.avatarView);
        } else {
            Picasso.get().load(DrawableIds.avatarPlaceholder).transform(new CircleTransformation()).into(holder.avatarView);
        }

        if (member.selected) {
            holder.flagView.setImageResource(DrawableIds.checkedIcon);
        } else {
            holder.flagView.setImageResource(DrawableIds.uncheckedIcon);
        }


        // The tag is how onClick learns which member was tapped, because one listener serves every
        // row.
        holder.itemView.setTag(member);
    }

    public void setListener(GroupMemberAdapter.OnMemberClickListener listener) {
        this.listener = listener;
    }

    public void filter(String charText) {
        this.filteredMembers.clear();
        int i;
        // Matching is a case-insensitive substring test on name or department, so "an" keeps both
        // "Ann" and a member in "Finance". Empty text shows everyone, as showAll does; null text
        // throws.
        if (charText.length() > 0) {
            for(i = 0; i < this.members.size(); ++i) {
                TaggedUser member = (TaggedUser)this.members.get(i);
                if (member.name.toUpperCase().contains(charText.toUpperCase()) || member.departName.toUpperCase().contains(charText.toUpperCase())) {
                    this.filteredMembers.add(member);
                }
            }
        } else {
            for(i = 0; i < this.members.size(); ++i) {
                this.filteredMembers.add((TaggedUser)this.members.get(i));
            }
        }

        this.notifyDataSetChanged();
    }

    public void showAll() {
        this.filteredMembers.clear();
        for(int i = 0; i < this.members.size(); ++i) {
            this.filteredMembers.add((TaggedUser)this.members.get(i));
        }
        this.notifyDataSetChanged();
    }

    /**
     * Accepts and ignores the expanded state.
     */
    @Override
    public void setExpanded(boolean expanded) {
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on rows do nothing.
        if (this.listener != null) {
            this.listener.onMemberClick(v, v.getTag());
        }

    }


    public interface OnMemberClickListener {
         void onMemberClick(View v, Object tag);
    }


    public static class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView titleView;
        public ImageView avatarView;
        public ImageView flagView;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(ViewIds.nameText);
            this.titleView = (TextView)itemView.findViewById(ViewIds.titleText);
            this.avatarView = (ImageView)itemView.findViewById(ViewIds.avatarImage);
            this.flagView = (ImageView)itemView.findViewById(ViewIds.flagImage);
        }
    }
}
