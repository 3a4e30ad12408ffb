/*
 * Describes one MCU or DSP firmware image file, along with its 8-byte version tag and its code
 * payload. fromFile picks the image kind from the file length and seeks to a fixed offset. There
 * it reads a 4-byte ID tag followed by 8 version bytes, then builds a Firmware that keeps the
 * absolute path. getPayload later reopens that path, reads the code region for the same length
 * class and drops trailing 0xFF bytes. parseFlag sorts the version text into release, debug or
 * unknown.
 */
package com.mivebex.konnectlibrary.bean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Firmware {
    /**
     * A file of exactly this many bytes (256 KiB) is treated as a DSP image; every other length is
     * treated as MCU.
     */
    public static final int DSP_ALL_CODE_SIZE = 262144;
    /**
     * A full MCU image of this length holds the app code starting at MCU_APP_CODE_ADDRESS rather
     * than at offset 0.
     */
    public static final int MCU_ALL_CODE_SIZE = 65536;
    public static final int ID_BUFFER_SIZE = 4;
    public static final int VERSION_BUFFER_SIZE = 8;

    public static final int TYPE_MCU = 0;
    public static final int TYPE_DSP = 1;
    public static final int TYPE_TOTAL = 2;

    public static final int FLAG_DEBUG = 0;
    public static final int FLAG_RELEASE = 1;
    public static final int FLAG_UNKNOWN = -1;

    /**
     * Bytes read for the payload of a full MCU image: 0x6000 (24576) + 38912 = 63488, which stays
     * inside the 65536-byte file.
     */
    private static final int MCU_APP_AVAILABLE_SIZE = 38912;
    /**
     * Equals 262144 - 16, so the DSP payload stops before the ID at 262132 and the version bytes
     * at 262136..262143, which end exactly at the file end.
     */
    private static final int DSP_APP_AVAILABLE_SIZE = 262128;

    private static final int MCU_APP_CODE_ADDRESS = 0x06000;
    /**
     * Relative to the app code start, so a 64 KiB MCU file is probed at 24576 + 20 = 24596, and
     * any other MCU file at 20.
     */
    private static final int MCU_APP_ID_OFFS = 20;

    /**
     * Sits 4 bytes after the ID offset, where the version bytes follow the 4-byte ID tag in buff.
     */
    private static final int MCU_APP_VERSION_OFFS = 24;
    private static final int DSP_ID_ADDRESS = 262132;
    private static final int DSP_VERSION_ADDRESS = 262136;

    private int type, flag;
    private long size;

    private byte[] versions;
    private String name, path, description;

    public Firmware(String name, int type, int flag, long size, byte[] versions, String path, String description) {
        this.name = name;
        this.type = type;
        this.flag = flag;
        this.size = size;
        this.versions = versions;
        this.path = path;
        this.description = description;
    }

    /**
     * Returns null for a null file and throws IllegalArgumentException unless the name ends in
     * ".bin" (case-sensitive) and its ID block can be read. A file of exactly DSP_ALL_CODE_SIZE
     * bytes is read as DSP; any other length is read as MCU.
     */
    public static Firmware fromFile(File f) {
        if(f == null) return null;

        RandomAccessFile file = null;
        int idAddress = 0;
        // Holds the 4-byte ID tag followed by the 8 version bytes, filled by a single read at
        // idAddress.
        byte[] buff = new byte[ID_BUFFER_SIZE + VERSION_BUFFER_SIZE];
        long length = f.length();
        byte[] versions = null;
        String name = f.getName();

        if (!name.endsWith(".bin")) {
            // not .bin file
            throw new IllegalArgumentException("Not a binary file: " + name);
        }

        if (length == DSP_ALL_CODE_SIZE) {
            idAddress = DSP_ID_ADDRESS;

            //read DSP ID
            try {
                file = new RandomAccessFile(f, "r");
                file.seek(idAddress);
                // A short read leaves the rest of buff as zeros, and a seek past the end reads
                // nothing, so the ID check below fails instead of throwing.
                file.read(buff);
                file.close();
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read DSP ID: " + name, e);
            }

            if (buff[0] == 'D' && buff[1] == 'S' && buff[2] == 'P' && buff[3] == 'V') {
                versions = new byte[VERSION_BUFFER_SIZE];
                System.arraycopy(buff, ID_BUFFER_SIZE, versions, 0, versions.length);

                return new Firmware(name, TYPE_DSP, parseFlag(versions), length, versions, f.getAbsolutePath(), "");
            } else {
                String id = new String(buff, 0, ID_BUFFER_SIZE);
                throw new IllegalArgumentException("Invalid DSP ID: " + id);
            }
        } else {
            try {
                file = new RandomAccessFile(f, "r");
                if (length == MCU_ALL_CODE_SIZE) {
                    idAddress = MCU_APP_CODE_ADDRESS + MCU_APP_ID_OFFS;
                } else {
                    // MCU images of any other length are read as bare app code that starts at
                    // offset 0.
                    idAddress = 0 + MCU_APP_ID_OFFS;
                }
                file.seek(idAddress);
                file.read(buff);
                file.close();
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read MCU ID: " + name, e);
            }

            if (buff[0] == 'A' && buff[1] == 'P' && buff[2] == 'P' && buff[3] == 'V') {

                versions = new byte[VERSION_BUFFER_SIZE];
                System.arraycopy(buff, ID_BUFFER_SIZE, versions, 0, versions.length);

                return new Firmware(name, TYPE_MCU, parseFlag(versions), length, versions, f.getAbsolutePath(), "");
            } else {
                String id = new String(buff, 0, ID_BUFFER_SIZE);
                throw new IllegalArgumentException("Invalid MCU, ID: " + id + ", length:" + length);
            }
        }
    }

    /**
     * Trimming drops NUL and space padding, so the bytes "1.0" plus five NULs become "1.0" and
     * give FLAG_RELEASE. Scanning returns FLAG_DEBUG at the first printable character other than a
     * digit or a dot ("1.2b" stops at 'b'), so a later control character is never seen. Blank text
     * gives FLAG_UNKNOWN.
     */
    public static int parseFlag(String str) {
        String trimmed = str.trim();
        if (trimmed.isEmpty()) return FLAG_UNKNOWN;
        for (int i = 0; i < trimmed.length(); ++i) {
            char c = trimmed.charAt(i);
            if (c == '0') {
                continue;
            } else if ((c < ' ') || (c > '~')) {
                return FLAG_UNKNOWN;
            } else if (c == '.' || (c >= '0' && c <= '9')) {
                continue;
            }
            return FLAG_DEBUG;
        }

        return FLAG_RELEASE;
    }

    public static int parseFlag(byte[] verisons) {
        // Decodes the bytes with the platform default charset before classifying them.
        return parseFlag(new String(verisons));
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getVersion() {
        return new String(versions).trim();
    }

    public byte[] getVersions() {
        return versions;
    }

    public void setVersions(byte[] versions) {
        this.versions = versions;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    /**
     * Reopens the stored path and sizes the read by file length. A 64 KiB file gives 38912 bytes
     * from 0x6000, a 256 KiB file gives its first 262128 bytes, and any other file is read whole.
     * Returns null on any IOException.
     */
    public byte[] getPayload() {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            File file = new File(path);
            final int fileSize = (int) file.length();
            byte[] data;
            if (fileSize == MCU_ALL_CODE_SIZE) {
                data = new byte[MCU_APP_AVAILABLE_SIZE];
                f.seek(MCU_APP_CODE_ADDRESS);
            } else if (fileSize == DSP_ALL_CODE_SIZE) {
                data = new byte[DSP_APP_AVAILABLE_SIZE];
            } else {
                data = new byte[fileSize];
            }
            // A single read may fill less than data, and the unfilled tail stays zero, so it is
            // not stripped below.
            f.read(data);

            // strip trailing 0xFF padding
            int i = data.length;
            // Walks back over 0xFF bytes: for data ending AB FF FF, i stops just after AB. If
            // every byte is 0xFF, i reaches 0 and an empty array is returned.
            while (i > 0) {
                if (data[i - 1] != (byte) -1) {
                    break;
                }

                i--;
            }

            // Nothing was stripped, so the read buffer itself is returned without copying.
            if (i == data.length) return data;

            final byte[] subRange = new byte[i];
            System.arraycopy(data, 0, subRange, 0, subRange.length);
            return subRange;
        } catch (IOException e) {
            return null;
        }
    }
}
