/*
 * Exercises UpdateService against the simulated unit. It covers flashing an MCU image and then a
 * DSP image with progress reported to a tracker, resending chunks the unit loses, a later MCU-only
 * update, and a second update after a failed one. connectedService builds the host, stores the
 * unit address, takes the service from host.service and registers a tracker that writes into
 * progress. Each test therefore reads its outcome from that one list. Images are written by
 * FirmwareCloud.writeImage and loaded with KonnectFirmware.fromFile.
 */
package com.mivebex.konnectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.mivebex.konnectlibrary.bean.KonnectFirmware;
import com.mivebex.konnectlibrary.callback.KonnectStateTracker;
import com.selnevo.konnect.upgradetool.HostedTest;

import konnect.stubs.FirmwareCloud;
import konnect.stubs.KonnectHost;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServiceTest extends HostedTest {
    /** Each percentage the service reports, and -1 for each failure. */
    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());

    @Test
    public void flashesMcuThenDspWithWeightedProgressResendingLostChunks() throws Exception {
        UpdateService service = connectedService();
        File mcu = new File(host.app.getCacheDir(), "mcu.bin");
        File dsp = new File(host.app.getCacheDir(), "dsp.bin");
        FirmwareCloud.writeImage(mcu, 0, "1.20");
        FirmwareCloud.writeImage(dsp, 1, "2.20");
        KonnectFirmware firmware = KonnectFirmware.fromFile(mcu, dsp);
        // The MCU's share of the bar is weighted by payload size. With a DSP payload three times
        // the MCU's, 100 / (3 + 1) = 25, and progress must include exactly that value. Both
        // divisions are on ints, so fractions are dropped.
        int mcuShare = 100 / (firmware.getDsp().getPayload().length / firmware.getMcu().getPayload().length + 1);
        host.unit.loseChunks(5);

        assertTrue(service.requestFirmwareUpdate(firmware));
        // A second request while the first is running is turned down.
        assertFalse(service.requestFirmwareUpdate(firmware));
        assertTrue(host.runUntil(30000, () -> progress.contains(100) || progress.contains(-1)));
        assertEquals("1.20", host.unit.getVersion(0));
        assertEquals("2.20", host.unit.getVersion(1));
        // Collections.frequency counts "E6" in the unit's log, which must be exactly three over
        // this run.
        assertEquals(3, Collections.frequency(host.unit.received, "E6"));
        List<Integer> seen = new ArrayList<>(progress);
        List<Integer> sorted = new ArrayList<>(seen);
        Collections.sort(sorted);
        // Sorting a copy and comparing it shows progress never went down, even while lost chunks
        // were resent.
        assertEquals(sorted, seen);
        assertEquals(100, (int) seen.get(seen.size() - 1));
        assertTrue(seen.contains(mcuShare));

        progress.clear();
        FirmwareCloud.writeImage(mcu, 0, "1.30");
        assertTrue(service.requestFirmwareUpdate(KonnectFirmware.fromFile(mcu, null)));
        assertTrue(host.runUntil(30000, () -> progress.contains(100) || progress.contains(-1)));
        assertEquals("1.30", host.unit.getVersion(0));
        // With no DSP image the update still reports from 0, so after the clear above the list
        // begins at 0.
        assertEquals(0, (int) progress.get(0));
    }

    /** The service, linked to the stored unit, with progress recording what it reports. */
    private UpdateService connectedService() throws Exception {
        host = new KonnectHost();
        storeUnitAddress();
        UpdateService service = host.service.get();
        service.registerStateTracker(new KonnectStateTracker() {
            public void onConnected() { }
            public void onDisconnected() { }
            public void onProgress(int percent) { progress.add(percent); }
            public void onException(String message) { progress.add(-1); }
        });
        // The unit starts at 1.05 for part 0, which each test takes as the version before any
        // update.
        assertEquals("1.05", service.requestFirmwareVersion(0));
        return service;
    }

    @Test
    public void failedUpdateLeavesTheServiceReadyForAnother() throws Exception {
        UpdateService service = connectedService();
        File mcu = new File(host.app.getCacheDir(), "mcu.bin");
        FirmwareCloud.writeImage(mcu, 0, "1.20");
        host.unit.setSilent(true);
        assertTrue(service.requestFirmwareUpdate(KonnectFirmware.fromFile(mcu, null)));
        // The service tells its trackers of the failure before it cancels the update, all in one
        // message on its thread: ask again only once that thread waits for work.
        Field thread = UpdateService.class.getDeclaredField("mHandlerThread");
        // The private handler thread is reached by reflection, so renaming that field breaks this
        // test.
        thread.setAccessible(true);
        Looper updates = ((HandlerThread) thread.get(service)).getLooper();
        // Both conditions are needed, because the failure report arrives before the cancel in the
        // same message has run.
        assertTrue(host.runUntil(10000, () -> progress.contains(-1) && shadowOf(updates).isIdle()));
        host.unit.setSilent(false);
        // The same service accepts a new request and finishes it once the unit answers again.
        assertTrue(service.requestFirmwareUpdate(KonnectFirmware.fromFile(mcu, null)));
        assertTrue(host.runUntil(20000, () -> progress.contains(100)));
        assertEquals("1.20", host.unit.getVersion(0));
    }
}
