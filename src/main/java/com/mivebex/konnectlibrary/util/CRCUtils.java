package com.mivebex.konnectlibrary.util;

import java.util.zip.CRC32;

public class CRCUtils {

    /**
     * CRC-32 of the whole block, in the low 32 bits.
     */
    public static long blockCRC(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return crc.getValue();
    }
}
