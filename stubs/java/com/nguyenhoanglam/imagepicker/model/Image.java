// Stand-in for com.nguyenhoanglam.imagepicker.model.Image (nguyenhoanglam ImagePicker, not served
// from Maven Central): one picked picture, handed back to the caller in the result intent.
package com.nguyenhoanglam.imagepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {
    public final Uri uri;
    public final String name;

    public Image(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in.readParcelable(Uri.class.getClassLoader()), in.readString());
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
