/*
 * Shows three lists in one RecyclerView, each preceded by a header row: friendItems, memberItems
 * and groupItems, in that order inside sections. Every position is resolved by walking sections
 * and advancing an offset by each list's size plus one for its header, so the counting, view-type
 * and lookup methods all depend on the same layout. Tapping a header swaps its entry in sections
 * between the backing list and a new empty list, which hides or shows that section's rows without
 * touching the backing data. Row taps go to itemClickListener with a ChannelInfo tag, while a
 * row's action button reports the item to selectionManager.
 */
package tw.com.solroro.groupnet;

import com.squareup.picasso.Picasso;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;

import listener.ChannelCreatedListener;
import listener.RefreshListener;

import model.ChannelInfo;
import model.ContactInfo;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.groupnet.Common.CircleTransformation;
import tw.com.solroro.groupnet.Common.TextSizes;

/**
 * Adapter for sectioned contact list (RecyclerView).
 *
 * Each section has a header (title + toggle icon) and a list of items that
 * a click on the header hides or shows again.  Three sections: contacts,
 * channels and a second list of contacts.
 *
 * 分區式聯絡人清單適配器（RecyclerView）。
 * 每個分區有標題列（標題 + 圖示），點擊標題可隱藏或重新顯示該分區的項目。
 * 三個分區：聯絡人、頻道、第二份聯絡人清單。
 */
public class SectionedContactAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Items of the first section (contacts)
     * 第一個分區的項目（聯絡人）
     */
    public ArrayList<ContactInfo> friendItems;
    /**
     * Items of the second section (channels)
     * 第二個分區的項目（頻道）
     */
    public ArrayList<ChannelInfo> memberItems;
    /**
     * Items of the third section (contacts)
     * 第三個分區的項目（聯絡人）
     */
    public ArrayList<ContactInfo> groupItems;


    /**
     * Holds the list currently shown for each section, index 0 friends, 1 members, 2 groups; an
     * entry is either the backing list itself or an empty list while that section is hidden.
     */
    public ArrayList sections = new ArrayList();


    // true while the items of the section are hidden
    public boolean section0Expanded = false;
    public boolean section2Expanded = false;
    public boolean section1Expanded = false;

    public OnItemClickListener itemClickListener = null;
    public Context context;
    public LayoutInflater inflater;

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    /**
     * Must be assigned before any action button is tapped, since the action handler calls it
     * without a null check.
     */
    public RefreshListener selectionManager;
    public ChannelCreatedListener itemCallback;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The lists are stored by reference, not copied, and sections starts out pointing at all
     * three, so every section is shown at first.
     */
    public SectionedContactAdapter(Context context,
                                   ArrayList friendItems,
                                   ArrayList memberItems,
                                   ArrayList groupItems) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.friendItems = friendItems;
        this.groupItems = groupItems;
        this.memberItems = memberItems;

        sections.add(this.friendItems);
        sections.add(this.memberItems);
        sections.add(this.groupItems);


    }

    @Override
    public int getItemCount() {
        // Starts from the section count to reserve one header row per section, then adds the
        // visible items. Example: sizes 2, 0 and 3 give 3 + 5 = 8 positions, with headers at 0, 3
        // and 4.
        int itemQty = sections.size();

        for (int i = 0; i < sections.size(); i++) {
            itemQty = itemQty + ((ArrayList) sections.get(i)).size();
        }

        return itemQty;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewTypeAt(position);
    }

    /**
     * Returns the section a header or item position belongs to, or -1 past the end or for a
     * negative position. Example with sizes 2, 0, 3: position 5 skips offset 0 (items 1 to 2) and
     * offset 3 (empty), lands at offset 4 and so returns 2, as the first item of that section.
     */
    public int getSectionIndex(int position) {
        int offset = 0;

        for (int i = 0; i < sections.size(); i++) {
            if (position == offset) {
                //It is the header
                return  i;
            } else if (position > offset && position <= ((ArrayList) sections.get(i)).size() + offset) {
                //It is the item
                return  i;
            } else {
                // Skipping a section moves the offset past its header and all its currently shown
                // items.
                offset = offset + ((ArrayList) sections.get(i)).size() + 1;
            }
        }

        return -1;
    }

    /**
     * Returns the avatar file name of the row's item. Returns "" for headers
     * and out-of-range positions. Items are read from the backing lists, which is valid because a
     * hidden section has size 0 in sections and so never matches an item position.
     */
    public String getAvatarPath(int position) {
        int offset = 0;

        for (int i = 0; i < sections.size(); i++) {
            if (position == offset) {
                //It is the header
                return "";
            } else if (position > offset && position <= ((ArrayList) sections.get(i)).size() + offset) {
                //It is the item
                if (i == 0 && friendItems.size() > 0) {
                    if (friendItems.get(position - offset - 1).isGroup)
                        return friendItems.get(position - offset - 1).avatar;
                    else
                        return friendItems.get(position - offset - 1).avatar;
                } else if (i == 2 && groupItems.size() > 0) {
                    return groupItems.get(position - offset - 1).avatar;
                } else if (i == 1 && memberItems.size() > 0) {
                    return memberItems.get(position - offset - 1).avatar;
                }
            } else {
                offset = offset + ((ArrayList) sections.get(i)).size() + 1;
            }
        }

        return "";
    }

    /**
     * Returns null for headers and for positions outside every section; the item index inside a
     * section is position - offset - 1, because offset itself is the header.
     */
    public Object getItemAt(int position) {
        int offset = 0;

        for (int i = 0; i < sections.size(); i++) {
            if (position == offset) {
                //It is the header
                return null;
            } else if (position > offset && position <= ((ArrayList) sections.get(i)).size() + offset) {
                //It is the item
                if (i == 0) {
                    return friendItems.get(position - offset - 1);
                } else if (i == 2) {
                    return groupItems.get(position - offset - 1);
                } else if (i == 1) {
                    return memberItems.get(position - offset - 1);
                }
            } else {
                offset = offset + ((ArrayList) sections.get(i)).size() + 1;
            }
        }

        return null;
    }


    /**
     * Header titles use the backing list sizes, not the shown ones, so a header for four friends
     * still ends in " (4)" while its section is hidden. Friends that are groups, and every member
     * channel, get their members value appended in parentheses.
     */
    public String getTitleAt(int position) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {

            if (position == offset) {
                //It is the header
                if (i == 0)
                    return context.getResources().getString(AppResourceIds.friendsSectionTitle)+" ("+friendItems.size()+")";
                else if (i == 2)
                    return context.getResources().getString(AppResourceIds.groupsSectionTitle)+" ("+groupItems.size()+")";
                else if (i == 1)
                    return context.getResources().getString(AppResourceIds.membersSectionTitle)+" ("+memberItems.size()+")";
            } else if (position > offset && position <= ((ArrayList) sections.get(i)).size() + offset) {
                //It is the item
                if (i == 0 && friendItems.size() > 0) {
                    if (friendItems.get(position - offset - 1).isGroup)
                        return friendItems.get(position - offset - 1).name+" ("+friendItems.get(position - offset - 1).members+")";
                    else
                        return friendItems.get(position - offset - 1).name;
                } else if (i == 2 && groupItems.size() > 0) {
                    return groupItems.get(position - offset - 1).name;
                } else if (i == 1 && memberItems.size() > 0) {
                    return memberItems.get(position - offset - 1).name+" ("+memberItems.get(position - offset - 1).members+")";
                }


            } else {
                //Move to next item
                offset = offset + ((ArrayList) sections.get(i)).size() + 1;
            }
        }
        // Reached for positions past the last section.
        return "";
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 0: header
        if (holder.getItemViewType() == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.titleText.setText(getTitleAt(position));

            int i = getSectionIndex(position);

            // A hidden section (flag true) gets checkedIcon, a shown one uncheckedIcon.
            if (i == 0) {
                if (section0Expanded) {
                    headerViewHolder.iconView.setImageResource(DrawableIds.checkedIcon);
                } else {
                    headerViewHolder.iconView.setImageResource(DrawableIds.uncheckedIcon);
                }
            }
            if (i == 2) {
                if (section2Expanded) {
                    headerViewHolder.iconView.setImageResource(DrawableIds.checkedIcon);
                } else {
                    headerViewHolder.iconView.setImageResource(DrawableIds.uncheckedIcon);
                }
            }
            if (i == 1) {
                if (section1Expanded) {
                    headerViewHolder.iconView.setImageResource(DrawableIds.checkedIcon);
                } else {
                    headerViewHolder.iconView.setImageResource(DrawableIds.uncheckedIcon);
                }
            }
        }
        // 1: item
        if (holder.getItemViewType() == 1) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.nameText.setText(getTitleAt(position));


            // An empty avatar name loads only the placeholder. Otherwise the avatar is fetched from
            // currentServerUrl + uploadPath + "avatarfile/" + avatar.
            if(!getAvatarPath(position).equals("")) {
                String path = ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + getAvatarPath(position);

                // The placeholder shows until the download finishes; both branches apply the same
                // CircleTransformation.
                Picasso.get().load(path).placeholder(DrawableIds.avatarPlaceholder).transform(new CircleTransformation()).into(contactViewHolder.avatarView);
            }
            else{
                Picasso.get().load(DrawableIds.avatarPlaceholder).transform(new CircleTransformation()).into(contactViewHolder.avatarView);
            }



            /**
             * List of mixed types of contact list and channel list, it need to
             * create a ChannelInfo object to pass into onItemClick() function.
             * 混和通訊錄清單和群組清單的項目清單。需要建立一個 ChannelInfo 物件傳入 onItemClick() 函式。
             */
            int i = getSectionIndex(position);
            // Only cid, name and isGroup are copied into the tag object, and it is rebuilt on
            // every bind.
            ChannelInfo ci = new ChannelInfo();

            if (i == 0) {
                ContactInfo co = (ContactInfo) getItemAt(position);
                ci.cid = co.cid;
                ci.name = co.name;
                ci.isGroup = co.isGroup;
            }
            if (i == 1) {
                ChannelInfo ch = (ChannelInfo) getItemAt(position);
                ci.cid = ch.cid;
                ci.name = ch.name;
                ci.isGroup = ch.isGroup;
            }
            if (i == 2) {
                ContactInfo co = (ContactInfo) getItemAt(position);
                ci.cid = co.cid;
                ci.name = co.name;
                ci.isGroup = co.isGroup;
            }

            contactViewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
            // The row's click goes to the adapter's onClick, whose listener receives the row view
            // carrying this ChannelInfo as tag.
            holder.itemView.setTag(ci);
        }
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView iconView;

        public HeaderViewHolder(View headerView) {
            super(headerView);

            titleText = (TextView) headerView.findViewById(ViewIds.headerTitle);
            iconView = (ImageView) headerView.findViewById(ViewIds.headerIcon);

            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the header's current position; a result outside
                    // every section yields -1, which matches no branch, so only the refresh below
                    // runs.
                    int i = outerAdapter().getSectionIndex(getAdapterPosition());
                    if (i == 0) {
                        section0Expanded = !section0Expanded;
                        if (section0Expanded) {
                            // Hiding swaps in an empty list so the counting methods see size 0,
                            // while friendItems keeps its data for the title count and for showing
                            // it again.
                            sections.set(i,new ArrayList());
                        } else {
                            sections.set(i,friendItems);
                        }
                    }
                    if (i == 2) {
                        section2Expanded = !section2Expanded;
                        if (section2Expanded) {
                            sections.set(i,new ArrayList());
                        } else {
                            sections.set(i,groupItems);
                        }
                    }
                    if (i == 1) {
                        section1Expanded = !section1Expanded;
                        if (section1Expanded) {
                            sections.set(i,new ArrayList());
                        } else {
                            sections.set(i,memberItems);
                        }
                    }
                    // A full refresh is needed because hiding or showing one section shifts the
                    // positions of every later row.
                    notifyDataSetChanged();
                }
            });

        }

        final SectionedContactAdapter outerAdapter() {
            return SectionedContactAdapter.this;
        }

    }


    @Override
    public void onClick(View v) {
        if(itemClickListener != null) {
            if (v.getId() != ViewIds.headerRoot) {
                itemClickListener.onItemClick(v);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a header and 1 an item, matching getViewTypeAt; headers handle their own
        // taps in HeaderViewHolder, and only type 1 rows get this adapter as click listener. Any
        // other type, which getViewTypeAt gives only past the end as -1, gets a contact row with
        // no row click listener.
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(LayoutIds.sectionHeaderLayout, parent, false));
        } else if (viewType == 1) {
            View view = inflater.inflate(LayoutIds.contactItemLayout, parent, false);
            view.setOnClickListener(this);
            return new ContactViewHolder(view);
        } else {
            return new ContactViewHolder(inflater.inflate(LayoutIds.contactItemLayout, parent, false));

        }
    }

    /**
     * Returns 0 for a header, 1 for an item and -1 for a position past the last section, using the
     * same offset walk as getSectionIndex.
     */
    public int getViewTypeAt(int position) {
        int offset = 0;

        for (int i = 0; i < sections.size(); i++) {
            if (position == offset) {
                //It is the header
                return 0;
            } else if (position > offset && position <= ((ArrayList) sections.get(i)).size() + offset) {
                //It is the item
                return 1;
            } else {
                offset = offset + ((ArrayList) sections.get(i)).size() + 1;
            }

        }
        return -1;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView avatarView;
        public ImageView actionView;

        public ContactViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(ViewIds.contactName);
            avatarView = (ImageView) view.findViewById(ViewIds.contactAvatar);
            // actionView is given a listener directly, so the contact item layout must contain the
            // contactAction view or this constructor throws a NullPointerException.
            actionView = (ImageView) view.findViewById(ViewIds.contactAction);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Item and section are read at tap time, so a stale or -1 position gives null
                    // and the tap is ignored.
                    Object obj = outerAdapter().getItemAt(getAdapterPosition());
                    int i = outerAdapter().getSectionIndex(getAdapterPosition());
                    if (obj != null) {
                        if (i == 0) {
                            ContactInfo co = (ContactInfo) obj;

                            // In the friends section a positive cid is reported as a group or
                            // contact with the flag true; a cid of 0 or below is reported only
                            // when unread is above 0, and otherwise the tap does nothing.
                            if (co.cid > 0)
                            {
                                // Check if this is a group.
                                if (co.isGroup) {
                                    selectionManager.onGroupSelected(co, true);
                                } else {
                                    selectionManager.onContactSelected(co, true);
                                }
                            }
                            else
                            {
                                if (co.unread > 0) {
                                    selectionManager.onContactSelected(co, true);
                                }
                            }
                        }
                        // Group-section items are reported as contacts and member-section items as
                        // channels, both with the flag false.
                        if (i == 2) {
                            selectionManager.onContactSelected((ContactInfo) obj, false);
                        }
                        if (i == 1) {
                            selectionManager.onChannelSelected((ChannelInfo) obj, false);
                        }
                    }
                }
            });

        }

        final SectionedContactAdapter outerAdapter() {
            return SectionedContactAdapter.this;
        }

    }

}
