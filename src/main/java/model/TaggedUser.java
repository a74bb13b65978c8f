package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat member picked for a mention or a search ("tagusers"), with the names ChatClient gives a
 * GroupMember. It travels between screens in intents, so it is Parcelable.
 */
public class TaggedUser implements Parcelable {
    public int aid;
    public String name = "";
    public String avatar = "";
    public String account = "";
    public int permission;
    public String departName = "";
    // state of the row on screen
    public boolean selected;

    public TaggedUser() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(aid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(account);
        dest.writeInt(permission);
        dest.writeString(departName);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<TaggedUser> CREATOR = new Creator<TaggedUser>() {
        @Override
        public TaggedUser createFromParcel(Parcel in) {
            TaggedUser user = new TaggedUser();
            user.aid = in.readInt();
            user.name = in.readString();
            user.avatar = in.readString();
            user.account = in.readString();
            user.permission = in.readInt();
            user.departName = in.readString();
            user.selected = in.readInt() != 0;
            return user;
        }

        @Override
        public TaggedUser[] newArray(int size) {
            return new TaggedUser[size];
        }
    };
}
