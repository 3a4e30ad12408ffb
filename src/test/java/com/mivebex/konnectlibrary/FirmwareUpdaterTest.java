/*
 * Drives FirmwareUpdater on a KonnectHost with a stub image, feeds it hand-built reply frames and
 * advances the host clock. It records each state message as its what code, or UPDATE_FINISHED as
 * "finished", arg1 and obj. Each test compares the whole recorded sequence, so both the order and
 * the number of retries are checked.
 */
package com.mivebex.konnectlibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bean.KonnectRSPCommand;
import com.selnevo.konnect.upgradetool.HostedTest;

import konnect.stubs.FirmwareCloud;
import konnect.stubs.KonnectHost;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The update steps' answers to the unit's replies, read from the messages they post.
 */
public class FirmwareUpdaterTest extends HostedTest {
    private final List<String> steps = new ArrayList<>();
    private FirmwareUpdater updater;

    /**
     * Type 0 writes an MCU image and type 1 a DSP image, as in the image files test.
     */
    private void prepare(int type) throws Exception {
        host = new KonnectHost();
        File file = new File(host.app.getCacheDir(), "update.bin");
        FirmwareCloud.writeImage(file, type, "1.10");
        updater = new FirmwareUpdater(host.app, KonnectManager.getInstance(host.app), Firmware.fromFile(file));
        updater.setStateHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                steps.add(msg.what == FirmwareUpdater.UPDATE_FINISHED ? "finished " + msg.arg1 + " " + msg.obj : String.valueOf(msg.what));
            }
        });
    }

    /**
     * Builds a frame of the ack type and the command id. When lacking indices are given, it adds a
     * length byte equal to the whole frame size, then each index as a big-endian int: indices 3
     * and 9 give 3 + 8 = 11 bytes with length 11.
     */
    private void reply(int ackType, int commandId, int... lacking) {
        ByteBuffer frame = ByteBuffer.allocate(lacking.length == 0 ? 2 : 3 + 4 * lacking.length);
        frame.put((byte) ackType).put((byte) commandId);
        if (lacking.length > 0) frame.put((byte) frame.capacity());
        for (int index : lacking) frame.putInt(index);
        updater.handle(new KonnectRSPCommand(frame.array()));
        // Moving the host clock by 1 lets messages posted while handling the reply reach the
        // handler before the next step.
        host.advance(1);
    }

    @Test
    public void unlockRetriesAfterNackOrTimeoutAndIgnoresStaleReplies() throws Exception {
        prepare(0);
        updater.unlock();
        reply(0, 0xE1);
        reply(0, 0xE1);
        reply(0, 0xE1);
        updater.unlock();
        host.advance(500);
        reply(1, 0xE2);
        reply(1, 0xE1);
        // The first two NACKs each post a retry (100) and the third ends the run with -1. After a
        // new unlock, 500 ms of silence posts another retry, the 0xE2 reply is ignored, and the
        // 0xE1 ACK posts 1.
        assertEquals(asList("100", "100", "finished -1 Unlock response error", "100", "1"), steps);
    }

    @Test
    public void unansweredSupplementIsSentThreeTimesThenTimesOut() throws Exception {
        prepare(0);
        for (int i = 0; i < 3; i++) {
            updater.supplement();
            // Each 10000 ms wait passes the reply timeout; the first two expiries resend (23) and
            // the third ends with -1.
            host.advance(10000);
        }
        assertEquals(asList("23", "23", "finished -1 COMMAND_RETRANSMIT_DATA_MCU timeout"), steps);
    }

    @Test
    public void lackingChunksAreStreamedAgainThenVerifyIsRetriedUntilItFails() throws Exception {
        prepare(1);
        updater.start();
        reply(1, 0xE4);
        updater.supplement();
        reply(0, 0xE7, 3, 9);
        updater.reStream();
        updater.reStream();
        host.advance(100);
        updater.supplement();
        reply(1, 0xE7);
        updater.verify();
        reply(0, 0xE8);
        reply(0, 0xE8);
        reply(0, 0xE8);
        updater.verify();
        reply(1, 0xE8);
        // After the lacking chunks are streamed again and supplement is acknowledged, three verify
        // NACKs end the run with -1; a fresh verify answered with an ACK finishes with 1.
        assertEquals(asList("2", "3", "3", "23", "4", "4", "4", "finished -1 Verify response error", "finished 1 null"), steps);
    }
}
