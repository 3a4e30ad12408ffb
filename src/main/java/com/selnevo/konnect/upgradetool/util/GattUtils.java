/*
 * Turns GATT service types, characteristic permissions and characteristic properties into readable
 * names, using SparseArray tables filled in static blocks. Service types are looked up directly.
 * Permission and property values with no exact entry are broken into their set bits, and the names
 * of those bits are combined.
 */
package com.selnevo.konnect.upgradetool.util;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class GattUtils {

    private static SparseArray<String> gattServiceTypes = new SparseArray<>();
    private static SparseArray<String> gattCharPermissions;
    private static SparseArray<String> gattCharProperties;
    private static SparseArray<String> gattDescPermissions;

    static {
        gattServiceTypes.put(0x00, "PRIMARY");
        gattServiceTypes.put(0x01, "SECONDARY");
    }

    static {
        gattCharPermissions = new SparseArray<>();
        gattCharPermissions.put(0x00, "UNKNOWN");
        gattCharPermissions.put(0x01, "READ");
        gattCharPermissions.put(0x02, "READ_ENCRYPTED");
        gattCharPermissions.put(0x04, "READ_ENCRYPTED_MITM");
        gattCharPermissions.put(0x10, "WRITE");
        gattCharPermissions.put(0x20, "WRITE_ENCRYPTED");
        gattCharPermissions.put(0x40, "WRITE_ENCRYPTED_MITM");
        gattCharPermissions.put(0x80, "WRITE_SIGNED");
        gattCharPermissions.put(0x100, "WRITE_SIGNED_MITM");
    }

    static {
        gattCharProperties = new SparseArray<>();
        gattCharProperties.put(0x01, "BROADCAST");
        gattCharProperties.put(0x02, "READ");
        gattCharProperties.put(0x04, "WRITE_NO_RESPONSE");
        gattCharProperties.put(0x08, "WRITE");
        gattCharProperties.put(0x10, "NOTIFY");
        gattCharProperties.put(0x20, "INDICATE");
        gattCharProperties.put(0x40, "SIGNED_WRITE");
        gattCharProperties.put(0x80, "EXTENDED_PROPS");
    }

    static {
        gattDescPermissions = new SparseArray<>();
        gattDescPermissions.put(0x00, "UNKNOWN");
        gattDescPermissions.put(0x01, "READ");
        gattDescPermissions.put(0x02, "READ_ENCRYPTED");
        gattDescPermissions.put(0x04, "READ_ENCRYPTED_MITM");
        gattDescPermissions.put(0x10, "WRITE");
        gattDescPermissions.put(0x20, "WRITE_ENCRYPTED");
        gattDescPermissions.put(0x40, "WRITE_ENCRYPTED_MITM");
        gattDescPermissions.put(0x80, "WRITE_SIGNED");
        gattDescPermissions.put(0x100, "WRITE_SIGNED_MITM");
    }

    public static String serviceType(int serviceType) {
        // Any value other than 0x00 or 0x01 has no entry and yields null.
        return gattServiceTypes.get(serviceType);
    }

    public static String charPermission(int permission) {
        return getSparseArrayString(gattCharPermissions, permission);
    }

    public static String charProperty(int property) {
        return getSparseArrayString(gattCharProperties, property);
    }

    // 没有直接对应的描述时，按位拆分并用"|"拼接各位的描述
    private static String getSparseArrayString(SparseArray<String> desc, int type) {
        // An exact match wins first, so permission 0x00 gives "UNKNOWN"; for properties 0 has no
        // entry and no set bits, so it gives an empty string.
        String type_desc = desc.get(type);
        if (TextUtils.isEmpty(type_desc)) {
            type_desc = "";
            List<Integer> element = getElement(type);
            for (int i = 0; i < element.size(); i++) {
                // For property 0x12 there is no direct entry, so bits 0x02 and 0x10 build
                // "READ|NOTIFY|".
                type_desc += desc.get(element.get(i)) + "|";
            }
        }
        // Strips the trailing separator left by the loop, turning "READ|NOTIFY|" into
        // "READ|NOTIFY".
        if (type_desc.lastIndexOf('|') > 0) {
            return type_desc.substring(0, type_desc.lastIndexOf('|'));
        }
        return type_desc;
    }

    private static List<Integer> getElement(int properties) {
        int num = 1;
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Tests each bit from the lowest upward, so names come out in ascending bit order.
            if ((num & properties) > 0) {
                list.add(num);
            }
            num <<= 1;
        }
        return list;
    }
}
