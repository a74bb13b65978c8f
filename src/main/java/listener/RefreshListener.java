package listener;

import model.ChannelInfo;
import model.ContactInfo;

/** Item actions of the contact list adapter (SectionedContactAdapter.selectionManager). */
public interface RefreshListener {
    void onContactSelected(ContactInfo contact, boolean isRemindedFriend);

    void onGroupSelected(ContactInfo group, boolean isRemindedFriend);

    void onChannelSelected(ChannelInfo channel, boolean isRemindedFriend);
}
