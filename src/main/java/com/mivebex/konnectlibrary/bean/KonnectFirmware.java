/*
 * Pairs an MCU image with a DSP image and derives a combined name, version and description from
 * the two. getFirmware selects one of the pair by Firmware type constant.
 */
package com.mivebex.konnectlibrary.bean;

import java.io.File;
import java.util.Locale;

public class KonnectFirmware {
    private static final String TAG = "KonnectFirmware";

    private Firmware mcu, dsp;

    public KonnectFirmware() {

    }

    public KonnectFirmware(Firmware mcu, Firmware dsp) {
        this.mcu = mcu;
        this.dsp = dsp;
    }

    /**
     * A null file yields a null member, while an unreadable or mismatched file propagates
     * Firmware.fromFile's IllegalArgumentException.
     */
    public static KonnectFirmware fromFile(File mcuFile, File dspFile) {
        return new KonnectFirmware(Firmware.fromFile(mcuFile), Firmware.fromFile(dspFile));
    }

    public Firmware getMcu() {
        return mcu;
    }

    public void setMcu(Firmware mcu) {
        this.mcu = mcu;
    }

    public Firmware getDsp() {
        return dsp;
    }

    public void setDsp(Firmware dsp) {
        this.dsp = dsp;
    }

    public String getName() {
        return "KONNECT_" + getVersion();
    }

    public String getVersion() {
        // Both images must be set; for example, MCU "1.0" and DSP "2.0" give "1.0_2.0", and
        // getName then returns "KONNECT_1.0_2.0".
        return mcu.getVersion() + "_" + dsp.getVersion();
    }

    public String getDescription() {
        // mcu must be set, while a missing dsp appends the text "null" after the newline.
        return mcu.getDescription() + "\n" + (dsp != null ? dsp.getDescription() : null);
    }

    public Firmware getFirmware(int type) {
        // Any type other than TYPE_MCU, including TYPE_TOTAL, returns the DSP image.
        return type == Firmware.TYPE_MCU ? mcu : dsp;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%s][%s]", getName(), getVersion());
    }
}
