/*
 * Checks rules that need no host: how a version pair splits into its two parts, how releases and
 * parts compare, and how a firmware file is named from a URL.
 */
package com.selnevo.konnect.upgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnevo.konnect.upgradetool.bean.FirmwareVersion;
import com.selnevo.konnect.upgradetool.bean.KonnectVersion;
import com.selnevo.konnect.upgradetool.util.FileUtils;

import org.junit.Test;

/**
 * The rules by which releases are named, compared and stored.
 */
public class AppRulesTest {

    @Test
    public void versionsParseAndCompareByPart() {
        KonnectVersion parsed = KonnectVersion.parseVersion("1.05_2.05");
        assertEquals("1.05", parsed.get(0).getVersion());
        assertEquals("2.05", parsed.get(1).getVersion());
        assertEquals("1.05_2.05", parsed.strVersion());
        // A string without the separator gives null rather than a one-part version.
        assertNull(KonnectVersion.parseVersion("1.05"));

        KonnectVersion newer = new KonnectVersion("1.10", "1.10", "2.05");
        KonnectVersion mcuOnly = new KonnectVersion("1.09", "1.09", null);
        assertTrue(newer.compareTo(parsed) > 0);
        // "1.10" beats "1.9", so parts compare by number; compared as text, "1.10" would be the
        // smaller.
        assertTrue(newer.compareTo(new KonnectVersion("1.9", "1.9", "2.9")) > 0);
        assertTrue(newer.compareTo(0, parsed) > 0);
        assertEquals(0, newer.compareTo(1, parsed));
        // On part 1, a release with no DSP part compares as -1 against one that has it, while one
        // with a DSP part beats it there.
        assertEquals(-1, mcuOnly.compareTo(1, parsed));
        assertTrue(newer.compareTo(1, mcuOnly) > 0);
        // A version is greater than null.
        assertEquals(1, new FirmwareVersion("2.05", "", "").compareTo(null));
    }

    @Test
    public void firmwareFileIsNamedByTheUrlsLastPart() {
        // The last path segment is taken and %20 is decoded to a space; a bare name comes back as
        // it is.
        assertEquals("fw v2.bin", FileUtils.getFileNameFromUrl("http://firmware.vendor.example/files/fw%20v2.bin"));
        assertEquals("fw.bin", FileUtils.getFileNameFromUrl("fw.bin"));
    }
}
