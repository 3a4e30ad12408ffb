/*
 * Runs KonnectManager against the simulated unit of a fresh KonnectHost. It covers connecting and
 * the three kinds of listener told of it, writes and reads on its channels with their argument
 * checks, disconnecting, and the error codes of getFirmwareVersion. Each test gets its manager
 * from manager(), which must build the host before KonnectManager.getInstance is handed host.app.
 * What reached the unit is checked through the strings in host.unit.received, and every
 * host.runUntil wait is asserted true.
 */
package com.mivebex.konnectlibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mivebex.konnectlibrary.callback.ConnectStateListener;
import com.mivebex.konnectlibrary.callback.ConnectionCallback;
import com.mivebex.konnectlibrary.callback.KonnectStateTracker;
import com.selnevo.konnect.upgradetool.HostedTest;

import konnect.stubs.KonnectHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KonnectManagerTest extends HostedTest {
    /**
     * Wrapped by Collections.synchronizedList so each add from a listener and each read here is
     * done under the list's lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private KonnectManager manager() throws Exception {
        host = new KonnectHost();
        return KonnectManager.getInstance(host.app);
    }

    private static int failureCode(KonnectManager manager) {
        // The version query must throw KonnectException, and its code is what each test compares.
        return assertThrows(KonnectException.class, () -> manager.getFirmwareVersion(0)).getCode();
    }

    @Test
    public void connectsTellsEveryoneAndItsCallsReachTheUnit() throws Exception {
        KonnectManager manager = manager();
        manager.register(new KonnectStateTracker() {
            public void onConnected() { events.add("tracker connected"); }
            public void onDisconnected() { events.add("tracker disconnected"); }
            public void onProgress(int progress) { }
            public void onException(String message) { }
        });
        manager.setConnectStateListener(new ConnectStateListener() {
            public void onConnected() { events.add("listener connected"); }
            public void onDisconnected() { events.add("listener disconnected"); }
        });
        manager.setConnectionCallbacks(new ConnectionCallback() {
            public void connected() { events.add("callback connected"); }
            public void disconnected() { events.add("callback disconnected"); }
        });
        manager.connectDevice(KonnectHost.UNIT_ADDRESS);
        assertTrue(host.runUntil(5000, manager::isServiceDiscovered));
        // A second connect to the address already linked makes only the ConnectionCallback hear
        // "connected" again; the tracker and the listener each appear once in the expected list.
        manager.connectDevice(KonnectHost.UNIT_ADDRESS);
        assertEquals(asList("tracker connected", "listener connected", "callback connected", "callback connected"), events);

        assertTrue(manager.setChannelNotification(KonnectManager.CHANNEL_RESPONSE, true));
        assertTrue(manager.sendCommand(new byte[]{2, (byte) 0xE1}));
        assertTrue(manager.sendRaw(new byte[]{0, 0, 0, 5, 1}));
        assertTrue(manager.sendData(KonnectManager.CHANNEL_COMMAND, new byte[]{6, (byte) 0xE8}, null));
        assertTrue(manager.sendDownloadCommand(1, 0, 0));
        // A one-element array, because the lambda can only assign through a variable that is
        // effectively final.
        final byte[][] read = new byte[1][];
        assertTrue(manager.readData(KonnectManager.CHANNEL_SETTINGS, (success, data) -> read[0] = data));
        // The wait succeeds only when all five entries from the calls above are in the unit's log.
        // By then the read's callback must hold the bytes of "KONNECT".
        assertTrue(host.runUntil(2000, () -> host.unit.received.containsAll(asList("E1", "chunk 5", "E8", "E5", "read 1"))));
        assertEquals("KONNECT", new String(read[0]));

        // Bad arguments fail at once: a 21-byte command, an empty raw write, null data, and a
        // download type of 2, where 1 was accepted above.
        assertThrows(IllegalArgumentException.class, () -> manager.sendCommand(new byte[21]));
        assertThrows(IllegalArgumentException.class, () -> manager.sendRaw(new byte[0]));
        assertThrows(NullPointerException.class, () -> manager.sendData(KonnectManager.CHANNEL_COMMAND, null, null));
        assertThrows(IllegalArgumentException.class, () -> manager.sendDownloadCommand(2, 0, 0));

        manager.disconnectDevice();
        // Disconnecting is not immediate, so the status is polled until it reaches
        // STATE_DISCONNECTED; all three listeners must have heard it by then.
        assertTrue(host.runUntil(2000, () -> manager.getConnectionStatus() == KonnectManager.STATE_DISCONNECTED));
        assertTrue(events.containsAll(asList("tracker disconnected", "listener disconnected", "callback disconnected")));
    }

    @Test
    public void versionQueryGivesTheVersionOrFailsWithItsCode() throws Exception {
        KonnectManager manager = manager();
        // With no unit address stored, the query fails with KERR_CONNECT_FAILED. After
        // storeUnitAddress it links on its own and reads part 1 as "2.05".
        assertEquals(KonnectException.KERR_CONNECT_FAILED, failureCode(manager));
        storeUnitAddress();
        assertEquals("2.05", manager.getFirmwareVersion(1));
        // A unit that never answers gives KERR_RSP_TIMEOUT, and one that rejects writes gives
        // KERR_SEND_FAILED. Each setting is undone before the next one is tried.
        host.unit.setSilent(true);
        assertEquals(KonnectException.KERR_RSP_TIMEOUT, failureCode(manager));
        host.unit.setSilent(false);
        host.unit.setRejectingWrites(true);
        assertEquals(KonnectException.KERR_SEND_FAILED, failureCode(manager));
    }

    @Test
    public void refusedLinkFailsWith202() throws Exception {
        KonnectManager manager = manager();
        storeUnitAddress();
        // A refusing unit makes the link attempt time out, and the manager must end back in
        // STATE_DISCONNECTED.
        host.unit.setRefusing(true);
        assertEquals(KonnectException.KERR_CONNECT_TIMEOUT, failureCode(manager));
        assertEquals(KonnectManager.STATE_DISCONNECTED, manager.getConnectionStatus());
    }
}
