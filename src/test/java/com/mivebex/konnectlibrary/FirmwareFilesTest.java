package com.mivebex.konnectlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bean.KonnectFirmware;
import com.mivebex.konnectlibrary.bean.KonnectRSPCommand;

import konnect.stubs.FirmwareCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Firmware images and reply frames as the unit's files and radio give them.
 */
public class FirmwareFilesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private File image(String name, int type, String version) throws IOException {
        File file = folder.newFile(name);
        FirmwareCloud.writeImage(file, type, version);
        return file;
    }

    private File file(String name, byte[] content) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void readsFullMcuAndDspImages() throws Exception {
        KonnectFirmware firmware = KonnectFirmware.fromFile(image("mcu.bin", 0, "1.10"), image("dsp.bin", 1, "2.10d"));
        Firmware mcu = firmware.getFirmware(Firmware.TYPE_MCU);
        Firmware dsp = firmware.getFirmware(Firmware.TYPE_DSP);
        assertEquals(Firmware.TYPE_MCU, mcu.getType());
        assertEquals(Firmware.FLAG_RELEASE, mcu.getFlag());
        assertEquals(Firmware.TYPE_DSP, dsp.getType());
        assertEquals(Firmware.FLAG_DEBUG, dsp.getFlag());
        assertEquals("1.10_2.10d", firmware.getVersion());

        byte[] mcuFile = Files.readAllBytes(new File(mcu.getPath()).toPath());
        byte[] mcuPayload = mcu.getPayload();
        assertArrayEquals(Arrays.copyOfRange(mcuFile, 0x6000, 0x6000 + mcuPayload.length), mcuPayload);
        assertEquals("APPV", new String(mcuPayload, 20, 4, StandardCharsets.US_ASCII));
        assertTrue(mcuPayload[mcuPayload.length - 1] != (byte) 0xFF && mcuFile[0x6000 + mcuPayload.length] == (byte) 0xFF);
        byte[] dspPayload = dsp.getPayload();
        assertTrue(dspPayload.length > 0 && dspPayload[dspPayload.length - 1] != (byte) 0xFF);
    }

    @Test
    public void mcuOfAnotherLengthHoldsItsAppFromTheStart() throws Exception {
        byte[] content = new byte[64];
        Arrays.fill(content, (byte) 0xFF);
        Arrays.fill(content, 0, 20, (byte) 7);
        System.arraycopy("APPV1.2\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII), 0, content, 20, 12);
        Firmware firmware = Firmware.fromFile(file("small.bin", content));
        assertEquals(Firmware.TYPE_MCU, firmware.getType());
        assertEquals("1.2", firmware.getVersion());
        assertArrayEquals(Arrays.copyOf(content, 32), firmware.getPayload());
    }

    @Test
    public void badIdOrNameIsRefused() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> Firmware.fromFile(file("zero.bin", new byte[64])));
        assertThrows(IllegalArgumentException.class, () -> Firmware.fromFile(file("dsp.bin", new byte[Firmware.DSP_ALL_CODE_SIZE])));
        assertThrows(IllegalArgumentException.class, () -> Firmware.fromFile(image("mcu.img", 0, "1.10")));
        assertNull(Firmware.fromFile(null));
        assertNull(KonnectFirmware.fromFile(image("mcu.bin", 0, "1.10"), null).getFirmware(Firmware.TYPE_DSP));
    }

    @Test
    public void flagTellsReleaseDebugOrUnknown() {
        assertEquals(Firmware.FLAG_RELEASE, Firmware.parseFlag("1.2.3"));
        assertEquals(Firmware.FLAG_DEBUG, Firmware.parseFlag("1.2.3d"));
        assertEquals(Firmware.FLAG_UNKNOWN, Firmware.parseFlag("   "));
        assertEquals(Firmware.FLAG_UNKNOWN, Firmware.parseFlag("1\u00012"));
    }

    @Test
    public void replyFramesAreCheckedThenRead() {
        KonnectRSPCommand version = new KonnectRSPCommand(new byte[]{1, (byte) 0xE3, 7, '1', '.', '0', '5'});
        assertTrue(version.isPositiveAcknowledgement());
        assertEquals(KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_MCU, version.getCommandID());
        assertEquals("1.05", new String(version.getPayload(), StandardCharsets.US_ASCII));
        KonnectRSPCommand lacking = new KonnectRSPCommand(new byte[]{0, (byte) 0xE6, 11, 0, 0, 0, 3, 0, 0, 1, 2});
        assertArrayEquals(new int[]{3, 258}, lacking.getPayloadInts(ByteOrder.BIG_ENDIAN));
        assertNull(new KonnectRSPCommand(new byte[]{1, (byte) 0xE1}).getPayload());
        assertThrows(IllegalArgumentException.class, () -> new KonnectRSPCommand(new byte[]{1, (byte) 0xE1, 3}));
        assertThrows(IllegalArgumentException.class, () -> new KonnectRSPCommand(new byte[]{1, (byte) 0xE3, 5, 'x', 'y', 'z'}));
        assertThrows(IllegalArgumentException.class, () -> new KonnectRSPCommand(new byte[]{5, (byte) 0xE1}));
        assertThrows(IllegalArgumentException.class, () -> new KonnectRSPCommand(new byte[21]));
    }
}
