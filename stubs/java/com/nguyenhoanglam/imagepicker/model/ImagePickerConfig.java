// Stand-in for com.nguyenhoanglam.imagepicker.model.ImagePickerConfig (nguyenhoanglam ImagePicker,
// not served from Maven Central): the options the app sets before launching the picker.
package com.nguyenhoanglam.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only seven picker options and writes them to the parcel in a fixed order that
 * createFromParcel reads back; the library's config has more options, such as its colours, which
 * this one lacks.
 */
public class ImagePickerConfig implements Parcelable {
    public boolean showCamera = true;
    public boolean showGallery = true;
    public boolean videoEnabled = false;
    public boolean cropEnabled = false;
    public boolean multiSelect = false;
    public int maxCount = Integer.MAX_VALUE;
    public String title = "";

    public ImagePickerConfig() {
    }

    public void setShowCamera(boolean showCamera) { this.showCamera = showCamera; }
    public void setShowGallery(boolean showGallery) { this.showGallery = showGallery; }
    public void setVideoEnabled(boolean videoEnabled) { this.videoEnabled = videoEnabled; }
    public void setCropEnabled(boolean cropEnabled) { this.cropEnabled = cropEnabled; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setMaxCount(int maxCount) { this.maxCount = maxCount; }
    public void setTitle(String title) { this.title = title; }

    /** Only the camera is offered: the launcher then opens the camera screen directly. */
    public boolean isCameraOnly() {
        return showCamera && !showGallery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(showCamera ? 1 : 0);
        dest.writeInt(showGallery ? 1 : 0);
        dest.writeInt(videoEnabled ? 1 : 0);
        dest.writeInt(cropEnabled ? 1 : 0);
        dest.writeInt(multiSelect ? 1 : 0);
        dest.writeInt(maxCount);
        dest.writeString(title);
    }

    public static final Creator<ImagePickerConfig> CREATOR = new Creator<ImagePickerConfig>() {
        @Override
        public ImagePickerConfig createFromParcel(Parcel in) {
            ImagePickerConfig config = new ImagePickerConfig();
            config.showCamera = in.readInt() != 0;
            config.showGallery = in.readInt() != 0;
            config.videoEnabled = in.readInt() != 0;
            config.cropEnabled = in.readInt() != 0;
            config.multiSelect = in.readInt() != 0;
            config.maxCount = in.readInt();
            config.title = in.readString();
            return config;
        }

        @Override
        public ImagePickerConfig[] newArray(int size) {
            return new ImagePickerConfig[size];
        }
    };
}
