/*
 * Walks the app's screens the way a user does, on a KonnectHost that supplies the simulated unit,
 * the firmware cloud, battery, network and Bluetooth. Most tests start from connect(), then click
 * views, answer dialogs and wait with host.advance or host.runUntil. Outcomes are read from the
 * screens, the dialog returned by KonnectHost.dialog(), the unit's versions and received log, and
 * the cloud's request log. pickOlderRelease, startUpgrade, upgradeUntilDone and
 * assertStoppedSaying are steps shared by several tests. startUpgrade needs a screen whose upgrade
 * button leads to the confirm dialog.
 */
package com.selnevo.konnect.upgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.mivebex.konnectlibrary.provider.KonnectORM;
import com.selnevo.konnect.upgradetool.bean.AppVersion;
import com.selnevo.konnect.upgradetool.http.HttpManager;

import konnect.stubs.KonnectHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One test a job of the app, each from its screen, through the app's own classes.
 */
public class AppJobsTest extends HostedTest {

    @Test
    public void guideShowsThreeStepsThenLeadsToConnecting() throws Exception {
        host = new KonnectHost();
        GuideActivity guide = host.launch(GuideActivity.class);
        host.advance(100);
        CharSequence step0 = ((TextView) guide.findViewById(R.id.tv_step_description)).getText();
        // The first step's text must carry exactly one inline image.
        assertEquals(1, ((Spanned) step0).getSpans(0, step0.length(), ImageSpan.class).length);
        // Three clicks walk through the steps, and the guide must still be on top before each one.
        for (int i = 0; i < 3; i++) {
            assertTrue(host.top() instanceof GuideActivity);
            guide.findViewById(R.id.btn_guide_next).performClick();
            host.advance(100);
        }
        // After the last step the guide finishes itself and the connecting screen takes over.
        assertTrue(guide.isDestroyed());
        assertTrue(host.top() instanceof ConnectingActivity);
    }

    @Test
    public void readsUnitVersionsAndOffersNewerRelease() throws Exception {
        ConnectingActivity activity = connect();
        assertTrue(activity.findViewById(R.id.fl_main_new_container).isShown());
        assertEquals("1.05", text(activity, R.id.tv_main_device_version));
        assertEquals("1.10", text(activity, R.id.tv_main_new_to_version));
        assertTrue(host.unit.received.contains("E3") && host.unit.received.contains("E5"));
    }

    @Test
    public void unknownVersionPairIsNamedJustBelowNewest() throws Exception {
        // The unit reports 1.07 and 2.07, a pair with no matching release. The screen names it
        // 1.09, just below 1.10, the newest release offered in the test above.
        useUnit("1.07", "2.07");
        ConnectingActivity activity = connect();
        assertEquals("1.09", text(activity, R.id.tv_main_device_version));
    }

    @Test
    public void unitOnNewestReleaseShowsNoNewHint() throws Exception {
        useUnit("1.10", "2.10");
        ConnectingActivity activity = connect();
        // A unit already at 1.10 gets no upgrade panel, a hint naming 1.10, and no dialog.
        assertFalse(activity.findViewById(R.id.fl_main_new_container).isShown());
        assertTrue(text(activity, R.id.tv_main_hint).contains("1.10"));
        assertNull(KonnectHost.dialog());
    }

    @Test
    public void silentUnitShowsVersionReadFailure() throws Exception {
        host = new KonnectHost();
        // A unit that never answers ends in the version-read failure dialog.
        host.unit.setSilent(true);
        connect();
        assertEquals(string(R.string.dialog_get_local_version_failed_title), dialogTitle());
    }

    @Test
    public void noNetworkShowsItsDialog() throws Exception {
        host = new KonnectHost();
        // With no active network, the check fails with its own dialog.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connect();
        assertEquals(string(R.string.dialog_no_internet_error_title), dialogTitle());
    }

    @Test
    public void withoutStoredUnitScansAndChosenUnitIsStoredAndRead() throws Exception {
        host = new KonnectHost();
        // Without storeUnitAddress the screen scans, and its dialog lists the found unit by name
        // first. Accepting it stores the address under the connect_address setting, and then the
        // versions are read.
        ConnectingActivity activity = host.launch(ConnectingActivity.class);
        assertTrue(host.runUntil(20000, host::settled));
        assertEquals(string(R.string.dialog_konnect_title), dialogTitle());
        assertEquals("KONNECT", KonnectHost.dialog().getItems().get(0).toString());
        answer(DialogAction.POSITIVE);
        assertTrue(host.runUntil(20000, () -> activity.findViewById(R.id.fl_main_new_container).isShown()));
        assertEquals(KonnectHost.UNIT_ADDRESS, KonnectORM.getSettingValue(host.app, "connect_address"));
    }

    @Test
    public void scanFindingNoUnitSaysSo() throws Exception {
        // A host built with null finds no unit in the scan, and the screen says so.
        host = new KonnectHost(null);
        host.launch(ConnectingActivity.class);
        assertTrue(host.runUntil(20000, host::settled));
        assertEquals(string(R.string.dialog_no_konnect_title), dialogTitle());
    }

    @Test
    public void bluetoothOffStopsScreenAndRefreshAsksToEnableIt() throws Exception {
        ConnectingActivity activity = connect();
        // Switching Bluetooth off takes the screen back to the not-connected hint. The refresh
        // button then asks to turn Bluetooth on, which shows as the last intent the host recorded.
        host.turnBluetoothOff();
        assertEquals(string(R.string.dialog_bt_not_on_error_title), dialogTitle());
        assertEquals(string(R.string.upgrade_hint_not_connected), text(activity, R.id.tv_main_hint));
        assertFalse(activity.findViewById(R.id.fl_main_new_container).isShown());
        activity.findViewById(R.id.ib_header_action_refresh).performClick();
        host.advance(100);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.started.get(host.started.size() - 1).getAction());
    }

    @Test
    public void fiveQuickTapsListOlderReleasesAndChosenBecomesTarget() throws Exception {
        ConnectingActivity activity = connect();
        View version = activity.findViewById(R.id.tv_main_device_version);
        // Four taps, a 600 ms pause, then one more tap: the count starts over after the pause, so
        // no list opens even though there were five taps in all.
        for (int i = 0; i < 4; i++) version.performClick();
        host.advance(600);
        version.performClick();
        host.advance(100);
        assertNull(KonnectHost.dialog());
        // Five taps in a row do open the list, and its second entry makes 1.00 the target.
        pickOlderRelease(activity, 1);
        assertEquals("1.00", text(activity, R.id.tv_main_new_to_version));
    }

    @Test
    public void upgradeRefusedOnLowBatteryUnlessCharging() throws Exception {
        ConnectingActivity activity = connect();
        // At 49 percent and not charging, the upgrade is refused. The same level while charging
        // reaches the confirm dialog, and accepting that opens UpgradeActivity.
        host.setBattery(49, false);
        activity.findViewById(R.id.btn_main_new_do).performClick();
        assertEquals(string(R.string.dialog_low_battery_title), dialogTitle());
        host.setBattery(49, true);
        host.advance(100);
        activity.findViewById(R.id.btn_main_new_do).performClick();
        assertEquals(string(R.string.dialog_upgrade_confirm_title), dialogTitle());
        answer(DialogAction.POSITIVE);
        host.advance(100);
        assertTrue(host.top() instanceof UpgradeActivity);
    }

    /** Five quick taps list the older releases; the one at index becomes the target. */
    private void pickOlderRelease(ConnectingActivity activity, int index) {
        for (int i = 0; i < 5; i++) activity.findViewById(R.id.tv_main_device_version).performClick();
        assertTrue(host.runUntil(20000, host::settled));
        // The list of older releases must hold exactly two entries, so index must be 0 or 1.
        assertEquals(2, KonnectHost.dialog().getItems().size());
        KonnectHost.dialog().setSelectedIndex(index);
        answer(DialogAction.POSITIVE);
    }

    private void upgradeUntilDone(ConnectingActivity activity) {
        startUpgrade(activity);
        // Only when OverlayerOK reaches the top is the upgrade counted as finished.
        assertTrue(host.runUntil(60000, () -> host.top() instanceof UpgradeActivity.OverlayerOK));
    }

    private UpgradeActivity startUpgrade(ConnectingActivity activity) {
        activity.findViewById(R.id.btn_main_new_do).performClick();
        answer(DialogAction.POSITIVE);
        host.advance(100);
        // The cast fails if accepting the dialog did not bring UpgradeActivity to the top.
        return (UpgradeActivity) host.top();
    }

    @Test
    public void upgradeFlashesBothImagesThenDoneScreenExits() throws Exception {
        ConnectingActivity connecting = connect();
        upgradeUntilDone(connecting);
        assertEquals("1.10", host.unit.getVersion(0));
        assertEquals("2.10", host.unit.getVersion(1));
        // Both images are fetched from the cloud under names that carry their versions.
        assertTrue(host.cloud.requests.contains("/files/konnect_mcu_1.10.bin"));
        assertTrue(host.cloud.requests.contains("/files/konnect_dsp_2.10.bin"));
        // Tapping OK on the done screen leaves no screen on top, and the connecting screen is gone
        // too.
        host.top().findViewById(R.id.btn_upgrade_done_ok).performClick();
        host.advance(100);
        assertNull(host.top());
        assertTrue(connecting.isDestroyed());
    }

    @Test
    public void pickedReleaseSkipsPartAlreadyAtThatVersion() throws Exception {
        ConnectingActivity activity = connect();
        // Release index 1 targets MCU 1.00 while the DSP is already at 2.05, so the DSP part is
        // skipped: no "E4" reaches the unit and its image is never downloaded.
        pickOlderRelease(activity, 1);
        upgradeUntilDone(activity);
        assertEquals("1.00", host.unit.getVersion(0));
        assertEquals("2.05", host.unit.getVersion(1));
        assertFalse(host.unit.received.contains("E4"));
        assertFalse(host.cloud.requests.contains("/files/konnect_dsp_2.05.bin"));
    }

    @Test
    public void imageMissingOnCloudEndsInDownloadFailedDialog() throws Exception {
        ConnectingActivity activity = connect();
        pickOlderRelease(activity, 1);
        File image = new File(host.cloud.folder, "konnect_mcu_1.00.bin");
        File aside = new File(host.cloud.folder, "konnect_mcu_1.00.bin.aside");
        // Moving the MCU image aside makes its download fail, and the finally block puts it back
        // even if an assertion fails.
        assertTrue(image.renameTo(aside));
        try {
            UpgradeActivity upgrade = startUpgrade(activity);
            assertTrue(host.runUntil(20000, () -> KonnectHost.dialog() != null));
            assertEquals(string(R.string.dialog_download_failed_content), KonnectHost.dialog().getContentView().getText().toString());
            assertStoppedSaying(upgrade, R.string.error);
        } finally {
            assertTrue(aside.renameTo(image));
        }
        // Neither part was touched, so the unit stays at 1.05 and 2.05.
        assertEquals("1.05", host.unit.getVersion(0));
        assertEquals("2.05", host.unit.getVersion(1));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        ConnectingActivity activity = connect();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(string(R.string.tip_double_click_exit), ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the two-second window, so the next press only starts a new window and
        // the press after it exits.
        host.advance(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /** The upgrade screen says why it stopped, and closes once that is read. */
    private void assertStoppedSaying(UpgradeActivity upgrade, int title) {
        assertEquals(string(title), dialogTitle());
        answer(DialogAction.POSITIVE);
        host.advance(100);
        assertTrue(upgrade.isDestroyed());
    }

    @Test
    public void lostLinkDuringUpgradeStopsItAndSaysSo() throws Exception {
        UpgradeActivity upgrade = startUpgrade(connect());
        // The link is cut only after the first chunk has arrived, so the failure happens in the
        // middle of the transfer.
        assertTrue(host.runUntil(20000, () -> host.unit.received.contains("chunk 0")));
        host.unit.loseLink();
        assertTrue(host.runUntil(5000, () -> KonnectHost.dialog() != null));
        assertStoppedSaying(upgrade, R.string.dialog_connect_failed_title);
        // The unit keeps 1.05, so the cut transfer left the MCU version as it was.
        assertEquals("1.05", host.unit.getVersion(0));
    }

    @Test
    public void bluetoothOffDuringUpgradeStopsItAndSaysSo() throws Exception {
        UpgradeActivity upgrade = startUpgrade(connect());
        assertTrue(host.runUntil(20000, () -> host.unit.received.contains("chunk 0")));
        host.turnBluetoothOff();
        assertStoppedSaying(upgrade, R.string.dialog_bt_not_on_error_title);
        assertEquals("1.05", host.unit.getVersion(0));
        // Once the upgrade has stopped, the connecting screen is back on top with the
        // not-connected hint.
        assertEquals(string(R.string.upgrade_hint_not_connected), text(host.top(), R.id.tv_main_hint));
    }

    @Test
    public void lostA2dpDuringUpgradeStopsItAndSaysSo() throws Exception {
        UpgradeActivity upgrade = startUpgrade(connect());
        // The broadcast carries only the disconnected state and no device, and that alone stops
        // the upgrade.
        host.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        host.advance(100);
        assertStoppedSaying(upgrade, R.string.dialog_connect_failed_title);
    }

    @Test
    public void appVersionAndApkComeFromAppCloud() throws Exception {
        host = new KonnectHost();
        // The app's own version info and APK come from the host's cloud. blockingFirst waits for
        // the file, and the listener's end flag must be set by then.
        AppVersion version = HttpManager.getAppVersion();
        assertEquals(2, version.getVersionCode());
        assertEquals("1.1", version.getVersionName());
        AtomicBoolean done = new AtomicBoolean();
        File apk = HttpManager.getApkDownloadObservable(version.getUrl(), (read, length, end) -> done.set(end)).blockingFirst();
        assertEquals("konnect_upgrade_tool_1.1.apk", apk.getName());
        assertTrue(Files.readAllBytes(apk.toPath()).length > 0);
        assertTrue(done.get());
    }
}
