/*
 * Converts data for display and handling: HTML to styled text across Android versions, hex strings
 * to and from byte arrays, subtraction of decimal strings, and bytes to megabytes.
 */
package com.selnevo.konnect.upgradetool.util;

import android.os.Build;
import android.text.Html;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class FormatUtils {
    public static CharSequence fromHtmlString(String source) {
        // Android N added the flagged fromHtml overload; older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT);
        }
        return Html.fromHtml(source);
    }

    public static CharSequence fromHtmlString(String source, Html.ImageGetter imageGetter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        }
        return Html.fromHtml(source, imageGetter, null);

    }
    public static byte[] hexString2Bytes(String hexString) {
        char[] hex = hexString.replace(" ", "").toCharArray();
        int length = hex.length / 2;
        // Digits are read in pairs after spaces are removed, so "0A FF" yields {0x0A, (byte)
        // 0xFF}. An odd trailing digit is ignored, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            int hh = Integer.parseInt(new String(hex, pos, 2), 16);
            bytes[i] = (byte) (hh & 0xFF);
        }
        return bytes;
    }

    public static String bytes2HexString(byte[] bytes)
    {
        String result = "";
        String hex;
        if (bytes != null && bytes.length > 0) {
            for (byte aByte : bytes) {
                //字节转为整型，高位补0保证最终结果为int正数
                hex = Integer.toHexString(aByte & 0xFF);
                //不足两位时前补0
                if (hex.length() < 2) {
                    // Appending the int 0 adds the character "0", so 0x0A becomes "0a"; each byte
                    // is followed by a space, so {0x0A, (byte) 0xFF} gives "0a ff ".
                    result += 0;
                }
                result += hex + " ";
            }
            return result;
        }
        // Null or empty input returns null, not an empty string.
        return null;
    }

    public static String byte2HexString(byte data) {
        try {
            // Looks up a two-argument Byte.toHexString by reflection and returns null if it is
            // absent or its call throws.
            Method method = Byte.class.getMethod("toHexString", byte.class, boolean.class);
            return (String) method.invoke(null, data, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    public static String subtract(String minuend, String subtrahend) {
        double minuendDouble = Double.valueOf(minuend);
        double subtrahendDouble = Double.valueOf(subtrahend);
        double result = minuendDouble - subtrahendDouble;
        // Locale.US fixes the decimal separator as a dot, so "10.5" minus "3.25" gives "7.25".
        // Non-numeric input throws NumberFormatException.
        return String.format(Locale.US, "%.2f", result);
    }

    public static double b2Mb(long bytes) {
        // Divides by 1024 twice in float arithmetic, so 1572864 bytes gives 1.5.
        return bytes / 1024f / 1024f;
    }
}
