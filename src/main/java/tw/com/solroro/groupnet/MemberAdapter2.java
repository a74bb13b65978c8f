/*
 * Shows EmployeeInfo entries as member rows with name, extension number, department, avatar and a
 * state icon, in one of two modes chosen by selectionMode. In normal mode the check view is
 * hidden, and the icon shows whether the employee is in ChatClient's group member list or is a
 * friend. In selection mode the check view is shown and the icon follows the entry's checked flag.
 * Each row, its check view and its state icon carry the position as tag and share this adapter as
 * click listener. onClick routes by view id to one of the three OnMemberActionListener callbacks.
 */
package tw.com.solroro.groupnet;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;

import com.squareup.picasso.Picasso;

import tw.com.solroro.groupnet.Common.CircleTransformation;

import model.EmployeeInfo;
import model.GroupMember;
import app.core.ChatClient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MemberAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Holds the six child views of one member row, found once when the row is inflated.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView subtitleText;
        public TextView statusText;
        public ImageView avatarView;
        public ImageView checkView;
        public ImageView stateIcon;

        public MemberViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(ViewIds.member_name);
            subtitleText = itemView.findViewById(ViewIds.member_subtitle);
            statusText = itemView.findViewById(ViewIds.member_status);
            avatarView = itemView.findViewById(ViewIds.member_avatar);
            checkView = itemView.findViewById(ViewIds.member_check);
            stateIcon = itemView.findViewById(ViewIds.member_state);
        }
    }

    public Context context;
    public LayoutInflater inflater;
    /**
     * Kept by reference, and each entry is read as an EmployeeInfo.
     */
    public ArrayList items;
    /**
     * Read on every bind, so a change applies to rows bound afterwards.
     */
    public boolean selectionMode;

    public OnMemberActionListener listener = null;

    public MemberAdapter2(Context context, ArrayList items, boolean selectionMode) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MemberViewHolder memberViewHolder = (MemberViewHolder) holder;
        this.bindItem(memberViewHolder, position);
    }


    public void bindItem(MemberAdapter2.MemberViewHolder itemViewHolder, int position) {
        // Employees with appInstalled set get a marker appended after the name.
        if (((EmployeeInfo)items.get(position)).appInstalled)
            itemViewHolder.nameText.setText(((EmployeeInfo) items.get(position)).name+" \uD83D\uDCF2");
        else
            itemViewHolder.nameText.setText(((EmployeeInfo) items.get(position)).name);

        // The status line holds the extension number.
        itemViewHolder.statusText.setText(((EmployeeInfo) this.items.get(position)).extensionNumber);
        // A non-empty avatar loads from server URL + upload path + "avatarfile/" + avatar, with
        // the default image as placeholder. An empty one loads the default drawable directly.
        if (!((EmployeeInfo) items.get(position)).avatar.equals("")) {
            String resourcePath = ChatClient.currentServerUrl+ChatClient.uploadPath+"avatarfile/"+((EmployeeInfo) items.get(position)).avatar;
            Picasso.get().load(resourcePath).placeholder(DrawableIds.default_avatar).transform(new CircleTransformation()).into(itemViewHolder.avatarView);
        }
        else {
            Picasso.get().load(DrawableIds.default_avatar).transform(new CircleTransformation()).into(itemViewHolder.avatarView);
        }

        // Every literal "()" is removed, e.g. "Sales()" shows as "Sales".
        String r = ((EmployeeInfo) this.items.get(position)).departName.replace("()", "");
        itemViewHolder.subtitleText.setText(r);
        // Normal mode: the icon is on when the employee is a current group member or a friend, and
        // off otherwise.
        if(!selectionMode) {
            itemViewHolder.checkView.setVisibility(View.INVISIBLE);
            // indexOf relies on equals, so this matches only if GroupMember treats entries with the
            // same aid as equal.
            GroupMember mI = new GroupMember();
            mI.aid = ((EmployeeInfo) items.get(position)).aid;

            if(ChatClient.instance.groupMemberList.indexOf(mI) >= 0) //group member
                itemViewHolder.stateIcon.setImageResource(DrawableIds.ic_member_on);
            else if(((EmployeeInfo) items.get(position)).isFriend)
                itemViewHolder.stateIcon.setImageResource(DrawableIds.ic_member_on);
            else
                itemViewHolder.stateIcon.setImageResource(DrawableIds.ic_member_off);
        }
        else {
            // Selection mode: the icon mirrors checked, so it changes only after checked is
            // updated and the row is bound again.
            itemViewHolder.checkView.setVisibility(View.VISIBLE);
            if(((EmployeeInfo) items.get(position)).checked)
                itemViewHolder.stateIcon.setImageResource(DrawableIds.ic_check_on);
            else
                itemViewHolder.stateIcon.setImageResource(DrawableIds.ic_check_off);
        }
        // All three tags hold the position, so every callback receives an Integer index into items
        // as of the last bind.
        itemViewHolder.itemView.setTag((Integer) (position));
        itemViewHolder.checkView.setTag((Integer) (position));
        itemViewHolder.stateIcon.setTag((Integer) (position));
    }
    @Override
    public MemberAdapter2.MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(LayoutIds.item_member, parent, false);
        // The check view and state icon get their own listener so onClick can tell them apart by
        // id. Taps elsewhere in the row go to the row's listener.
        itemView.findViewById(ViewIds.member_check).setOnClickListener(this);
        itemView.findViewById(ViewIds.member_state).setOnClickListener(this);
        itemView.setOnClickListener(this);
        return new MemberAdapter2.MemberViewHolder(itemView);
    }

    /**
     * Until this is called, onClick ignores every tap.
     */
    public void setListener(OnMemberActionListener listener) { this.listener = listener; }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            // The id decides the callback: check view, state icon, or anything else, which means
            // the row.
            if(v.getId() == ViewIds.member_check)
                listener.onSecondaryClick(v, v.getTag());
            else if(v.getId() == ViewIds.member_state)
                listener.onTertiaryClick(v, v.getTag());
            else
                listener.onItemClick(v, v.getTag());
        }
    }

    /**
     * onItemClick serves the row, onSecondaryClick the check view and onTertiaryClick the state
     * icon, each with the position tag.
     */
    public interface OnMemberActionListener {
        void onItemClick(View view, Object obj);
        void onSecondaryClick(View view, Object obj);
        void onTertiaryClick(View view, Object obj);
    }
}
