/*
 * Parcelable value of a version, a url and a description. writeToParcel writes the three strings
 * in that order and the private constructor reads them back in the same order, so the two have to
 * change together.
 */
package com.selnevo.konnect.upgradetool.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One MCU or DSP image of a release: its version text and where to download it.
 */
public class FirmwareVersion implements Parcelable {
    private String version;
    private String url;
    private String description;

    public FirmwareVersion(String version, String url, String description) {
        this.version = version;
        this.url = url;
        this.description = description;
    }

    private FirmwareVersion(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Compares the version texts, ignoring case; any version is above none.
     */
    public int compareTo(FirmwareVersion other) {
        // Compares character by character with case ignored, so "1.2D" and "1.2d" give 0; a null
        // other gives 1.
        return other == null ? 1 : version.compareToIgnoreCase(other.version);
    }

    @Override
    public String toString() {
        // The description is left out of the text.
        return "FirmwareVersion{version='" + version + "', url='" + url + "'}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(url);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<FirmwareVersion> CREATOR = new Parcelable.Creator<FirmwareVersion>() {
        @Override
        public FirmwareVersion createFromParcel(Parcel source) {
            return new FirmwareVersion(source);
        }

        @Override
        public FirmwareVersion[] newArray(int size) {
            return new FirmwareVersion[size];
        }
    };
}
