/*
 * Lists GroupMember rows in a RecyclerView that can be narrowed by a search text matched against
 * name, department name and account. The caller's list stays in sourceItems, and items holds the
 * displayed subset. filter rebuilds items and reloadAll restores it in full, each followed by a
 * full refresh. A row shows the name with a role label and an app-installed mark, a circular
 * avatar and the department name. Rows are tagged with their position, and a tap resolves that
 * position in items to hand the GroupMember to the listener.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.ViewIds;
import app.core.LayoutIds;

import com.squareup.picasso.Picasso;

import ui.Expandable;

import model.GroupMember;

import tw.com.solroro.groupnet.Common.CircleTransformation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MemberAdapter extends RecyclerView.Adapter implements View.OnClickListener, Expandable {
    //interface for onclick
    public static interface OnItemClickListener {
        void onItemClick(View view, Object item);
    }
    public Context context;
    public LayoutInflater inflater;
    public OnItemClickListener listener = null;
    public ArrayList items = new ArrayList();
    /**
     * The caller's list; it is read but never changed here, and items is refilled from it.
     */
    public ArrayList sourceItems;

    public MemberAdapter(Context ctx, ArrayList source) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        sourceItems = source;
        for (int i = 0; i < sourceItems.size(); i++)
            items.add((GroupMember) sourceItems.get(i));
    }
    @Override
    public void setExpanded(boolean expanded) {
    }

    /**
     * A case-insensitive substring search where any one of the three fields matching keeps the
     * member. For example, text sal keeps a member with account SALES01 even if the name does not
     * match. A null field throws once a non-empty search reaches that member.
     */
    public void filter(String text) {
        items.clear();
        // Empty text restores every source member, the same result as reloadAll.
        if(text.length() > 0) {
            for (int i = 0; i < sourceItems.size(); i++) {
                GroupMember _groupMember = (GroupMember) sourceItems.get(i);
                if (_groupMember.name.toUpperCase().contains(text.toUpperCase())
                        || _groupMember.departName.toUpperCase().contains(text.toUpperCase())
                        || _groupMember.account.toUpperCase().contains(text.toUpperCase()))
                    items.add(_groupMember);
            }
        } else {
            for (int i = 0; i < sourceItems.size(); i++)
                items.add((GroupMember) sourceItems.get(i));
        }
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
        public TextView nameView;
        public TextView detailView;
        public ImageView avatarView;

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(ViewIds.member_name);
            detailView = (TextView) itemView.findViewById(ViewIds.member_subtitle);
            avatarView = (ImageView) itemView.findViewById(ViewIds.member_avatar);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(LayoutIds.itemMember, viewGroup, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    public void bindView(ViewHolder viewHolder, int position) {
        GroupMember _groupMember = (GroupMember) items.get(position);
        String displayName = _groupMember.name;
        String avatarName = _groupMember.avatar;
        boolean isOnline = _groupMember.appInstalled;
        int memberRole = _groupMember.permission;

        // Permission 100 appends the owner-role string and 50 the manager-role string, both in
        // parentheses. Other values add no label, so Amy with 50 shows Amy followed by the manager
        // text in parentheses.
        if (memberRole == 100)
            displayName = displayName + " (" + context.getResources().getString(AppResourceIds.roleOwner) + ")";
        else if (memberRole == 50)
            displayName = displayName + " (" + context.getResources().getString(AppResourceIds.roleManager) + ")";

        // A true appInstalled appends a fixed symbol after any role label.
        if (isOnline)
            displayName = displayName + " \uD83D\uDCF2";

        viewHolder.nameView.setText(displayName);

        // A non-empty avatar name loads from avatarfile/ under the upload path, with the default
        // avatar as placeholder. An empty name loads the default drawable, and both are cropped to
        // a circle.
        if (! avatarName.equals(""))
            Picasso.get().load(ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + avatarName)
                    .placeholder(DrawableIds.defaultAvatar)
                    .transform(new CircleTransformation())
                    .into(viewHolder.avatarView);
        else
            Picasso.get().load(DrawableIds.defaultAvatar)
                    .transform(new CircleTransformation())
                    .into(viewHolder.avatarView);

        String replacedData = _groupMember.departName;
        // Drops every empty pair of parentheses, so Sales() becomes Sales.
        replacedData = replacedData.replace("()", "");
        viewHolder.detailView.setText(replacedData);

        // The row stores its index in items rather than the member itself. The tag therefore
        // points into items as it stood at this bind.
        viewHolder.itemView.setTag(Integer.valueOf(position));
    }
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Unboxes the position tag from bindView and looks the member up in the current items
        // list.
        if (listener != null)
            listener.onItemClick(view, items.get((Integer) view.getTag()));
    }
    /**
     * Refills items with every source member, the same as filter with empty text.
     */
    public void reloadAll() {
        items.clear();
        for (int i = 0; i < sourceItems.size(); i++)
            items.add((GroupMember) sourceItems.get(i));
        notifyDataSetChanged();
    }
}
