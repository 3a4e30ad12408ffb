/*
 * Holds the firmware versions offered by the cloud: one newest version plus an array of older
 * ones. The older ones can be read as an array or a list, or together with the newest, which
 * always comes first.
 */
package com.selnevo.konnect.upgradetool.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CloudFirmwareCollection {
    /**
     * Newest firmware
     */
    private KonnectVersion newestFirmware;
    /**
     * Old firmwares (smaller than the newest one)
     */
    private KonnectVersion[] oldFirmwares;

    public CloudFirmwareCollection(KonnectVersion newFirmware, KonnectVersion[] olderFirmwares) {
        this.newestFirmware = newFirmware;
        this.oldFirmwares = olderFirmwares;
    }

    public KonnectVersion getNewestFirmware() {
        return newestFirmware;
    }

    public KonnectVersion[] getOldFirmwares() {
        return oldFirmwares;
    }

    public List<KonnectVersion> listOldFirmwares() {
        List<KonnectVersion> list = new ArrayList<>();
        // Each call builds a new ArrayList, so changing the returned list leaves the stored array
        // as it was; a null array throws NullPointerException.
        Collections.addAll(list, oldFirmwares);
        return list;
    }

    public KonnectVersion[] getAllFirmwares() {
        // The result has one more slot than the old array. For example, three old firmwares give
        // four slots: the newest at index 0 and old[0] through old[2] at indexes 1 to 3.
        KonnectVersion[] result = new KonnectVersion[oldFirmwares.length + 1];

        result[0] = newestFirmware;
        System.arraycopy(oldFirmwares, 0, result, 1, oldFirmwares.length);

        return result;
    }

    public List<KonnectVersion> listAllFirmwares() {
        List<KonnectVersion> list = new ArrayList<>();
        list.add(newestFirmware);
        Collections.addAll(list, oldFirmwares);

        return list;
    }

    @Override
    public String toString() {
        return "CloudFirmwareCollection{" +
                "newFirmware=" + newestFirmware +
                ", allFirmwares=" + Arrays.toString(oldFirmwares) +
                '}';
    }
}
