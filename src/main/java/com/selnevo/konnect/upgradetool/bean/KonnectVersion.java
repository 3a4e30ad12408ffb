package com.selnevo.konnect.upgradetool.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivebex.konnectlibrary.bean.Firmware;

import java.math.BigInteger;

/**
 * The versions of Konnect(including MCU and DSP)
 */
public class KonnectVersion implements Parcelable {
    public static final String VERSION_SEPARATOR = "_";
    
    /**
     * Parse from input version string
     * <p>
     *     Format of version string:
     *     <mcu ver string>_<dsp ver string>
     * <p>
     *     The MCU and DSP version strings are separated by underline character(_).
     *     The MCU version should be in front of DSP version.
     *     Returns null if the string contains no separator.
     */
    public static KonnectVersion parseVersion(final String verStr) {
        if (verStr == null || !verStr.contains(VERSION_SEPARATOR)) {
            return null;
        }

        String[] verArray = verStr.split(VERSION_SEPARATOR);
        if (verArray.length == 0) {
            return null;
        } else if (verArray.length == 1) {
            return new KonnectVersion(verStr, verArray[0], null);
        }

        return new KonnectVersion(verStr, verArray[0], verArray[1]);
    }

    private String ver;
    private FirmwareVersion mcu;
    private FirmwareVersion dsp;

    private KonnectVersion(Parcel in) {
        this.ver = in.readString();
        this.mcu = in.readParcelable(FirmwareVersion.class.getClassLoader());
        this.dsp = in.readParcelable(FirmwareVersion.class.getClassLoader());
    }

    public KonnectVersion(final String ver, FirmwareVersion mcu, FirmwareVersion dsp) {
        this.ver = ver;
        this.mcu = mcu;
        this.dsp = dsp;
    }

    public KonnectVersion(final String ver, String mcuStr, String dspStr) {
        this.ver = ver;
        if (mcuStr != null && mcuStr.length() != 0) {
            this.mcu = new FirmwareVersion(mcuStr, "", "");
        }
        if (dspStr != null && dspStr.length() != 0) {
            this.dsp = new FirmwareVersion(dspStr, "", "");
        }
    }

    public String getVersion() {
        return this.ver;
    }

    /**
     * Return the version of current mcu/dsp version joined by {@link #VERSION_SEPARATOR}
     * <p>
     *     Eg. The version is mcu=1.0.1, dsp=1.0.1
     *     This method returns "1.0.1_1.0.1"
     */
    public String strVersion() {
        StringBuilder sb = new StringBuilder();

        if (mcu != null) {
            sb.append(mcu.getVersion());
        }
        sb.append(VERSION_SEPARATOR);
        if (dsp != null) {
            sb.append(dsp.getVersion());
        }

        return sb.toString();
    }

    /**
     * type 0 is MCU, type 1 is DSP
     */
    public void set(int type, FirmwareVersion version) {
        if (type == Firmware.TYPE_MCU) {
            mcu = version;
        } else if (type == Firmware.TYPE_DSP) {
            dsp = version;
        } else {
            throw new IllegalArgumentException("Invalid type=" + type);
        }
    }

    public FirmwareVersion get(int type) {
        if (type == Firmware.TYPE_MCU) {
            return mcu;
        } else if (type == Firmware.TYPE_DSP) {
            return dsp;
        } else {
            throw new IllegalArgumentException("Invalid type=" + type);
        }
    }

    /**
     * If type doesn't have a version info, such as now the Konnect has no DSP chip
     * return -1
     */
    public int compareTo(int type, KonnectVersion other) {
        if (type == Firmware.TYPE_MCU) {
            return mcu != null ? mcu.compareTo(other.mcu) : -1;
        } else if (type == Firmware.TYPE_DSP) {
            return dsp != null ? dsp.compareTo(other.dsp) : -1;
        } else {
            throw new IllegalArgumentException("Invalid type=" + type);
        }
    }

    /**
     * Compares the version texts part by part, split at '.' and '_': parts of digits compare as
     * numbers, so 1.9 is below 1.10, and other parts as text, ignoring case.
     */
    public int compareTo(KonnectVersion other) {
        String[] mine = this.ver.split("[._]"), theirs = other.ver.split("[._]");
        for (int i = 0; i < mine.length && i < theirs.length; i++) {
            int result = mine[i].matches("\\d+") && theirs[i].matches("\\d+")
                    ? new BigInteger(mine[i]).compareTo(new BigInteger(theirs[i]))
                    : mine[i].compareToIgnoreCase(theirs[i]);
            if (result != 0) return result;
        }
        return mine.length - theirs.length;
    }

    @Override
    public String toString() {
        return "KonnectVersion{" +
                "ver='" + ver + '\'' +
                ", mcu=" + mcu +
                ", dsp=" + dsp +
                '}';
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ver);
        dest.writeParcelable(this.mcu, flags);
        dest.writeParcelable(this.dsp, flags);
    }

    public static final Parcelable.Creator<KonnectVersion> CREATOR = new Parcelable.Creator<KonnectVersion>() {

        @Override
        public KonnectVersion createFromParcel(Parcel source) {
            return new KonnectVersion(source);
        }

        @Override
        public KonnectVersion[] newArray(int size) {
            return new KonnectVersion[size];
        }
    };
}
