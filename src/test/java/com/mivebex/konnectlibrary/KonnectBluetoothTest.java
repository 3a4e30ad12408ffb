/*
 * Drives KonnectBluetooth through Robolectric's Bluetooth shadows, on a fresh KonnectHost for each
 * test. It covers adapter and A2DP broadcasts reaching registered listeners, the bonded check,
 * turning the adapter on, and LE scanning. Each test calls start() first, which builds the host,
 * then a listening Activity, then gets the object under test from KonnectBluetooth.getInstance, so
 * the host exists before the activity and the instance are made. RefusingScanner replaces the LE
 * scanner shadow only in the test whose Config annotation names it.
 */
package com.mivebex.konnectlibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.mivebex.konnectlibrary.bluetooth.KonnectBluetooth;
import com.selnevo.konnect.upgradetool.HostedTest;

import konnect.stubs.KonnectHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KonnectBluetoothTest extends HostedTest {

    /** A screen that listens, as the app's screens do. */
    public static class ListeningActivity extends Activity
            implements KonnectBluetooth.BTStateChangeListener, KonnectBluetooth.A2dpStateChangeListener {
        /**
         * Both kinds of callback append one string here, so a single list records the order of all
         * events. Adapter states appear as the raw int from BluetoothAdapter, such as 12 for
         * STATE_ON.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onBTChange(int state) {
            heard.add("bt " + state);
        }

        @Override
        public void onA2dpChange(int state, BluetoothDevice device) {
            // A null device is written as "null", which is what the A2DP listener gets when it
            // registers while the profile is disconnected.
            heard.add("a2dp " + state + " " + (device == null ? null : device.getAddress()));
        }
    }

    private ListeningActivity activity;
    private KonnectBluetooth bluetooth;

    private void start() throws Exception {
        host = new KonnectHost();
        activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        bluetooth = KonnectBluetooth.getInstance(activity);
    }

    @Test
    public void listenersHearTheStateNowAndOnEachChange() throws Exception {
        start();
        // The profile is set to disconnected before registering, so the A2DP listener's first
        // report is state 0 (STATE_DISCONNECTED) with no device.
        shadowOf(host.adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        bluetooth.registerBTStateChangeListener(activity);
        // Registering the same activity twice must still give one report per event: the expected
        // list holds "bt 12" only once.
        bluetooth.registerBTStateChangeListener(activity);
        // The expected list has no "not a screen" entry, so this listener, which is not an
        // Activity, must never be called.
        bluetooth.registerBTStateChangeListener(state -> activity.heard.add("not a screen"));
        bluetooth.registerA2dpStateChangeListener(activity);
        // Turning off yields 13 (STATE_TURNING_OFF) and then 10 (STATE_OFF), and both come before
        // the A2DP broadcast's report in the expected order.
        host.turnBluetoothOff();
        host.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.adapter.getRemoteDevice(KonnectHost.UNIT_ADDRESS)));
        host.advance(10);
        // After unregistering, the STATE_ON broadcast below must add nothing, which is why the
        // list ends with the A2DP entry.
        bluetooth.unregisterBTStateChangeListener(activity);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.advance(10);
        assertEquals(asList("bt 12", "a2dp 0 null", "bt 13", "bt 10", "a2dp 2 " + KonnectHost.UNIT_ADDRESS), activity.heard);
    }

    @Test
    public void bondedOnlyForKonnectAtThatAddress() throws Exception {
        start();
        String other = "00:1B:7E:00:00:02";
        shadowOf(host.adapter).setBondedDevices(new HashSet<>(asList(
                host.adapter.getRemoteDevice(KonnectHost.UNIT_ADDRESS), host.adapter.getRemoteDevice(other))));
        assertTrue(bluetooth.isBonded(KonnectHost.UNIT_ADDRESS));
        assertFalse(bluetooth.isBonded(other));
    }

    @Test
    public void openEnablesDirectlyOrAsksTheUser() throws Exception {
        start();
        shadowOf(host.adapter).setEnabled(false);
        // A request code of -1 turns the adapter on at once. Code 7 instead starts
        // ACTION_REQUEST_ENABLE for a result with that code and leaves the adapter off.
        bluetooth.open(activity, -1);
        assertTrue(bluetooth.isOpen());
        shadowOf(host.adapter).setEnabled(false);
        bluetooth.open(activity, 7);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(7, asked.requestCode);
        assertFalse(bluetooth.isOpen());
    }

    @Test
    public void scanFindsTheUnitByItsServiceAndStopsOnItsOwn() throws Exception {
        start();
        List<String> found = new ArrayList<>();
        // setScanTimeout returns the same object, so the callback can be chained. The 1000 ms
        // timeout is what host.advance(1000) below runs out.
        bluetooth.setScanTimeout(1000).setPeriodScanCallback(new KonnectBluetooth.PeriodScanCallback() {
            public void onScan(BluetoothDevice device, int rssi) { found.add(device.getName()); }
            public void onFinish() { found.add("finished"); }
        });
        assertTrue(bluetooth.scanLeDevice(true));
        // A second start while a scan runs returns false rather than starting another.
        assertFalse(bluetooth.scanLeDevice(true));
        host.advance(1000);
        // The unit is reported once by name, and onFinish follows when the timeout ends the scan
        // without any stop call.
        assertEquals(asList("KONNECT", "finished"), found);
        // Stopping after the scan has already ended returns false.
        assertFalse(bluetooth.scanLeDevice(false));
        host.turnBluetoothOff();
        // With the adapter off, starting a scan throws BTNotOnException instead of returning
        // false.
        assertThrows(KonnectBluetooth.BTNotOnException.class, () -> bluetooth.scanLeDevice(true));
    }

    /** A scanner that refuses to start, as Android does when the scan permission is missing. */
    @Implements(BluetoothLeScanner.class)
    public static class RefusingScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            throw new SecurityException("Need android.permission.BLUETOOTH_SCAN");
        }
    }

    @Test
    @Config(shadows = RefusingScanner.class)
    public void refusedScanIsReportedAndNotLeftActive() throws Exception {
        start();
        // The second call throws the same SecurityException instead of returning false. That shows
        // the refused first start did not leave the scan counted as running.
        assertThrows(SecurityException.class, () -> bluetooth.scanLeDevice(true));
        assertThrows(SecurityException.class, () -> bluetooth.scanLeDevice(true));
    }
}
