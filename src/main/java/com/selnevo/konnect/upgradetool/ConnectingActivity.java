/*
 * Drives the screen that finds a Bluetooth unit, reads its firmware and offers an upgrade.
 * onCreate binds UpdateService, and once the binding arrives the service connection registers the
 * state tracker and starts a VersionRequestTask, which reads the unit's MCU and DSP versions off
 * the main thread and matches them against the known releases. A successful read sets mUIState to
 * REQUESTED and chains into checkNewUpgrade, which fetches the newest release and compares it with
 * mCurrentVersion to choose NEW or NO_NEW. mUIState is shared by every callback here and decides
 * both what updateHintAndContainer shows and which step the refresh button, the swipe refresh or a
 * Bluetooth enable result repeats. Choosing a unit from a scan rebinds the service with its
 * address, and the upgrade button hands both versions to UpgradeActivity after a battery check.
 */
package com.selnevo.konnect.upgradetool;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivebex.konnectlibrary.KonnectException;
import com.mivebex.konnectlibrary.UpdateService;
import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bluetooth.KonnectBluetooth;
import com.mivebex.konnectlibrary.callback.KonnectStateTracker;
import com.mivebex.konnectlibrary.provider.KonnectORM;
import com.selnevo.konnect.upgradetool.bean.KonnectVersion;
import com.selnevo.konnect.upgradetool.util.DialogHelper;
import com.selnevo.konnect.upgradetool.util.FormatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the connected unit's firmware and whether a newer release exists. It binds UpdateService,
 * reads the unit's MCU and DSP versions, then checks for a newer firmware. mUIState drives both
 * the hint text and what refresh does.
 */
public class ConnectingActivity extends DoubleExitActivity implements KonnectBluetooth.BTStateChangeListener, KonnectBluetooth.A2dpStateChangeListener {
    private static final String TAG = "ConnectingActivity";
    /**
     * Request code passed to mKonnectBT.open and matched in onActivityResult, so that a successful
     * Bluetooth enable reruns the refresh action for the current state.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Values held in mUIState; updateHintAndContainer maps each one to a hint and container
     * layout, and onActionRefresh maps DISCONNECTED, CONNECTED and the three finished states to a
     * scan, a version read or a new-release check.
     */
    private static final int UI_STATE_DISCONNECTED = 0;
    private static final int UI_STATE_CONNECTED = 2;
    private static final int UI_STATE_REQUESTING = 3;
    private static final int UI_STATE_REQUESTED = 4;
    private static final int UI_STATE_CHECKING = 5;
    private static final int UI_STATE_NO_NEW = 6;
    private static final int UI_STATE_NEW = 7;

    /**
     * Longest gap in milliseconds between taps that still counts toward the five-tap sequence,
     * because each tap reposts the reset after this delay.
     */
    private static final int MULTI_CLICK_INTERVAL_MILLIS_MAX = 500;
    /**
     * Shortest time the background firmware fetches take before returning, so the loading dialog
     * does not flash; a fetch that takes 300 ms sleeps a further 700 ms.
     */
    private static final int DIALOG_SHOW_MILLIS_MIN = 1000;
    /**
     * Battery level below which the upgrade is refused unless the phone is charging; 49 percent on
     * battery is blocked, while 50 percent is allowed.
     */
    private static final int UPGRADE_LOW_BATTERY_ALERT_PERCENTAGE = 50;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; VersionRequestTask calls it
     * from its background thread, so a read must start only after the binding has arrived.
     */
    private UpdateService mUpdateService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "-------onServiceConnected-------");
            UpdateService.LocalBinder binder = (UpdateService.LocalBinder) service;
            mUpdateService = binder.getService();
            mUpdateService.registerStateTracker(mStateTracker);
            // mNewTarget is null on the first bind, so no address is saved; after switchTo it
            // holds the chosen address. The call does nothing while another read is still running.
            doVersionRequest(mNewTarget);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "-------onServiceDisconnected-------");
            mUpdateService.unregisterStateTracker(mStateTracker);
            mUpdateService = null;
        }
    };
    /**
     * True only when bindService reported success; clearService clears it before unbinding, so
     * repeated calls such as onBTChange followed by onDestroy unbind only once.
     */
    private boolean mServiceBound;
    /**
     * Address picked from the scan list; it stays set, so any later rebind saves it again.
     */
    private String mNewTarget;
    /**
     * Firmware of the connected unit from the last version read; a failed read sets it to null.
     * The hints for REQUESTED, CHECKING, NO_NEW and NEW all read it.
     */
    private KonnectVersion mCurrentVersion;
    /**
     * Release offered for upgrade, set either by checkNewUpgrade or by a choice in the five-tap
     * firmware picker.
     */
    private KonnectVersion mToVersion;
    private int mUIState;
    /**
     * Non-null while a version read is pending, which blocks overlapping reads; the task's
     * completion callbacks and cancelVersionRequest clear it.
     */
    private VersionRequestTask mRequestTask;
    private KonnectBluetooth mKonnectBT;
    private DialogHelper mDlgHelper;
    private Handler mHandler;
    private KonnectStateTracker mStateTracker = new KonnectStateTracker() {

        @Override
        public void onConnected() {
            // Only the DISCONNECTED state moves forward here, so a connect event during a read or
            // check does not pull a later state back to CONNECTED.
            if (mUIState == UI_STATE_DISCONNECTED) {
                mUIState = UI_STATE_CONNECTED;
                updateHintAndContainer(UI_STATE_CONNECTED);
            }
        }

        @Override
        public void onDisconnected() {
            // Any disconnect resets the state to DISCONNECTED, whatever the current state, and
            // reports the failure in a dialog.
            mUIState = UI_STATE_DISCONNECTED;
            updateHintAndContainer(UI_STATE_DISCONNECTED);
            mDlgHelper.showSimpleDlg(R.string.dialog_connect_failed_title,
                    R.string.dialog_connect_failed_content,
                    R.string.dialog_connect_failed_positive_text);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onException(String msg) {

        }
    };

    private int mClickCount;
    // Five quick taps open the firmware picker
    private View.OnClickListener mMultiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removing the pending reset first lets the count grow while each tap comes within 500
            // ms of the previous one; taps at 0, 300, 600, 900 and 1200 ms reach five, but a 600
            // ms pause lets the reset zero the count.
            mHandler.removeCallbacks(mMultiClickResetCallback);
            mClickCount++;
            if (mClickCount < 5) {
                mHandler.postDelayed(mMultiClickResetCallback, MULTI_CLICK_INTERVAL_MILLIS_MAX);
            } else {
                // Zeroed so that the next sequence starts from one, and no reset is pending
                // because it was removed above.
                mClickCount = 0;
                showFirmwareLoadingDialog();
            }
        }
    };
    private Runnable mMultiClickResetCallback = new Runnable() {
        @Override
        public void run() {
            mClickCount = 0;
        }
    };
    @BindView(R.id.tv_main_hint)
    TextView mUpgradeHint;
    @BindView(R.id.fl_main_new_container)
    View mUpgradeContainer;
    @BindView(R.id.tv_main_device_version)
    TextView mDeviceVersionTextView;
    @BindView(R.id.tv_main_new_to_version)
    TextView mToVersionTextView;
    @BindView(R.id.btn_main_new_do)
    Button mUpgradeButton;
    @BindView(R.id.srf_main_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.ib_header_action_refresh)
    ImageButton mRefreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
        // Views must be bound before initView touches them.
        ButterKnife.bind(this);
        // initData creates the dialog helper and handler that the listeners and service callbacks
        // use, so it runs before the view setup and the bind.
        initData();
        initView();
        startService();
    }

    private void initData() {
        mUIState = UI_STATE_DISCONNECTED;
        // The handler runs on the main looper, so the reset runnable and the click listener both
        // change mClickCount on the same thread.
        mHandler = new Handler(Looper.getMainLooper());
        mDlgHelper = new DialogHelper(this);
        // If getInstance throws, mKonnectBT stays null; every later use checks for that case and
        // skips the Bluetooth listeners and the scan.
        try {
            mKonnectBT = KonnectBluetooth.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the swipe spinner at once, because progress is shown by the dialogs that
                // each action opens.
                mSwipeRefreshLayout.setRefreshing(false);
                onActionRefresh(mUIState);
            }
        });
        mUpgradeHint.setVisibility(View.INVISIBLE);
        // A disabled view does not deliver clicks, so the five-tap picker on the hint stays off
        // until updateHintAndContainer enables the hint after a version is known.
        mUpgradeHint.setEnabled(false);
        mUpgradeHint.setOnClickListener(mMultiClickListener);
        mUpgradeContainer.setVisibility(View.INVISIBLE);
        mDeviceVersionTextView.setOnClickListener(mMultiClickListener);
    }

    private void startService() {
        Intent intent = new Intent(this, UpdateService.class);
        // BIND_AUTO_CREATE creates the service when needed; the connection callback then starts
        // the version read.
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void clearService() {
        // The tracker is removed before unbinding, so no further connect or disconnect events
        // reach this activity through the old binding.
        if (mUpdateService != null) mUpdateService.unregisterStateTracker(mStateTracker);
        if (mServiceBound) {
            mServiceBound = false;
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKonnectBT != null) {
            mKonnectBT.registerA2dpStateChangeListener(this);
            mKonnectBT.registerBTStateChangeListener(this);
        }
        // Puts back the tracker that onStop removed; before the first binding arrives the field is
        // null, and onServiceConnected registers it instead.
        if (mUpdateService != null) mUpdateService.registerStateTracker(mStateTracker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Reached after the enable request from the scan; the state is still DISCONNECTED, so
            // the scan is shown again.
            onActionRefresh(mUIState);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * REQUESTING and CHECKING match no branch, so a refresh during a read or a check is ignored.
     */
    private void onActionRefresh(int state) {
        if (state == UI_STATE_DISCONNECTED) {
            showKonnectSearchingDialog();
        } else if (state == UI_STATE_CONNECTED) {
            doVersionRequest();
        } else if (state == UI_STATE_REQUESTED || state == UI_STATE_NO_NEW || state == UI_STATE_NEW) {
            checkNewUpgrade();
        }
    }

    private void updateHintAndContainer(final int state) {
        // Posting to the UI thread lets callers on any thread, such as the state tracker, call
        // this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case UI_STATE_DISCONNECTED:
                        mUpgradeHint.setVisibility(View.VISIBLE);
                        mUpgradeHint.setEnabled(false);
                        mUpgradeHint.setText(R.string.upgrade_hint_not_connected);
                        mUpgradeContainer.setVisibility(View.INVISIBLE);
                        break;
                    case UI_STATE_CONNECTED:
                        mUpgradeHint.setVisibility(View.VISIBLE);
                        mUpgradeHint.setEnabled(false);
                        mUpgradeHint.setText(R.string.upgrade_hint_no_version);
                        mUpgradeContainer.setVisibility(View.INVISIBLE);
                        break;
                    // REQUESTING leaves the views as they are.
                    case UI_STATE_REQUESTING:
                        break;
                    case UI_STATE_REQUESTED:
                    // REQUESTED and CHECKING share the not-checked hint, which needs
                    // mCurrentVersion to be non-null.
                    case UI_STATE_CHECKING:
                        mUpgradeHint.setVisibility(View.VISIBLE);
                        mUpgradeHint.setEnabled(true);
                        mUpgradeHint.setText(FormatUtils.fromHtmlString(getString(R.string.upgrade_hint_not_checked, mCurrentVersion.getVersion())));
                        mUpgradeContainer.setVisibility(View.INVISIBLE);
                        break;
                    case UI_STATE_NO_NEW:
                        mUpgradeHint.setVisibility(View.VISIBLE);
                        mUpgradeHint.setEnabled(true);
                        mUpgradeHint.setText(FormatUtils.fromHtmlString(getString(R.string.upgrade_hint_no_new, mCurrentVersion.getVersion())));
                        mUpgradeContainer.setVisibility(View.INVISIBLE);
                        break;
                    case UI_STATE_NEW:
                        mUpgradeHint.setVisibility(View.INVISIBLE);
                        // The hint is hidden but stays enabled, while the device version text in
                        // the now-visible container also carries the five-tap listener.
                        mUpgradeHint.setEnabled(true);
                        mUpgradeContainer.setVisibility(View.VISIBLE);
                        mDeviceVersionTextView.setText(mCurrentVersion.getVersion());
                        mToVersionTextView.setText(mToVersion.getVersion());
                        break;
                    default:
                        mUpgradeHint.setVisibility(View.INVISIBLE);
                        mUpgradeHint.setEnabled(false);
                        mUpgradeContainer.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Loads the list of older releases in the background and lets the user pick one as the upgrade
     * target by hand.
     */
    private void showFirmwareLoadingDialog() {
        new AsyncTask<Void, Void, KonnectVersion[]>() {
            private Exception exception;

            @Override
            protected void onPreExecute() {
                mDlgHelper.showLoadingDlg(null, R.string.dialog_load_firmware_content, false);
            }

            @Override
            protected KonnectVersion[] doInBackground(Void[] aVoid) {
                long startTime = System.currentTimeMillis();
                KonnectVersion[] firmwares = null;
                try {
                    // Any exception is kept so that the result dialog can tell a network failure
                    // from other errors.
                    firmwares = FirmwareManager.getOldFirmwares();
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
                // Keep the loading dialog visible for a minimum time
                long costTime = System.currentTimeMillis() - startTime;
                if (costTime < DIALOG_SHOW_MILLIS_MIN) {
                    try {
                        Thread.sleep(DIALOG_SHOW_MILLIS_MIN - costTime);
                    } catch (InterruptedException e) {
                    }
                }
                return firmwares;
            }

            @Override
            protected void onPostExecute(KonnectVersion[] firmwares) {
                showFirmware(firmwares);
            }

            private void showFirmware(final KonnectVersion[] firmwares) {
                // A null array covers both a thrown exception and a null list; only
                // NetworkErrorException gets the no-internet dialog, and every other case gets the
                // no-firmware dialog.
                if (firmwares == null) {
                    if (exception instanceof NetworkErrorException) {
                        mDlgHelper.showSimpleDlg(R.string.dialog_no_internet_error_title,
                                R.string.dialog_no_internet_error_content,
                                R.string.dialog_no_internet_error_positive_text);
                    } else {
                        mDlgHelper.showSimpleDlg(R.string.dialog_no_firmware_title,
                                R.string.dialog_no_firmware_content,
                                R.string.dialog_no_firmware_positive_text);
                    }
                } else {
                    CharSequence[] items = new CharSequence[firmwares.length];
                    for (int i = 0; i < items.length; i++) {
                        // Item i is taken from firmwares[i], so the chosen index maps straight
                        // back to the release.
                        items[i] = firmwares[i].getVersion();
                    }
                    mDlgHelper.showSingleChoiceDlg(R.string.dialog_custom_choice_title,
                            items,
                            R.string.dialog_custom_choice_positive_text,
                            new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // The choice changes the container but not mUIState, so a
                                    // later refresh from a finished state reruns checkNewUpgrade,
                                    // which replaces mToVersion.
                                    mToVersion = firmwares[which];
                                    mUpgradeHint.setVisibility(View.INVISIBLE);
                                    mUpgradeContainer.setVisibility(View.VISIBLE);
                                    mDeviceVersionTextView.setText(mCurrentVersion.getVersion());
                                    mToVersionTextView.setText(text);
                                    return true;
                                }
                            });
                }
            }
        }.execute();
    }

    /**
     * The scan starts only once the loading dialog is shown; it collects each device once, and
     * when it finishes the dialog closes and showKonnect lists what was found.
     */
    public void showKonnectSearchingDialog() {
        // Without the Bluetooth helper (BLE unsupported) there is nothing to search with.
        if (mKonnectBT == null) return;
        final List<BluetoothDevice> list = new ArrayList<>();
        mDlgHelper.showLoadingDlg(null, R.string.dialog_search_konnect_content, true);
        mDlgHelper.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The scan stops after 8000 ms, and onFinish then closes the dialog and shows the
                // results.
                mKonnectBT.setScanTimeout(8000)
                        .setPeriodScanCallback(new KonnectBluetooth.PeriodScanCallback() {
                            @Override
                            public void onFinish() {
                                dialog.dismiss();
                                showKonnect(list);
                            }

                            @Override
                            public void onScan(BluetoothDevice device, int rssi) {
                                // A device reported many times during the scan is added only once,
                                // since BluetoothDevice equality compares addresses.
                                if (!list.contains(device)) {
                                    list.add(device);
                                }
                            }
                        });
                try {
                    mKonnectBT.scanLeDevice(true);
                } catch (KonnectBluetooth.BTNotOnException e) {
                    // Cancelling closes the search, whose dismiss listener stops the scan; the
                    // enable result returns through onActivityResult with REQUEST_ENABLE_BT.
                    dialog.cancel();
                    mKonnectBT.open(ConnectingActivity.this, REQUEST_ENABLE_BT);
                } catch (RuntimeException e) {
                    // Any other failure to start the scan, such as a missing permission, ends
                    // the search at once with nothing found.
                    dialog.dismiss();
                    showKonnect(list);
                }
            }
        });
        // Every way the dialog closes, including the user cancelling it, since it was shown as
        // cancelable, stops the scan. An error here is ignored because the radio is off and no
        // scan is running.
        mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    mKonnectBT.scanLeDevice(false);
                } catch (KonnectBluetooth.BTNotOnException e) {
                }
            }
        });
    }

    private void showKonnect(final List<BluetoothDevice> list) {
        // An empty scan shows the no-unit dialog and leaves the state unchanged.
        if (list.isEmpty()) {
            mDlgHelper.showSimpleDlg(R.string.dialog_no_konnect_title,
                    R.string.dialog_no_konnect_content,
                    R.string.dialog_no_konnect_positive_text);
        } else {
            CharSequence[] items = new CharSequence[list.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = list.get(i).getName();
            }
            mDlgHelper.showSingleChoiceDlg(R.string.dialog_konnect_title,
                    items,
                    R.string.dialog_konnect_positive_text,
                    new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Rebinding with this address leads onServiceConnected to start a
                            // version read that saves the address first.
                            switchTo(list.get(which).getAddress());
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onBTChange(int state) {
        // Only turning off and off are handled; after this the service is unbound, and recovery
        // goes through a refresh from DISCONNECTED, then a scan, then switchTo.
        if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
            mUIState = UI_STATE_DISCONNECTED;
            updateHintAndContainer(mUIState);
            // The pending read is cancelled before the service is cleared, so its callbacks take
            // the cancelled path and only close the dialog.
            cancelVersionRequest();
            if (mKonnectBT != null) {
                mKonnectBT.unregisterA2dpStateChangeListener(this);
                mKonnectBT.unregisterBTStateChangeListener(this);
            }
            clearService();
            mDlgHelper.showSimpleDlg(R.string.dialog_bt_not_on_error_title,
                    R.string.dialog_bt_not_on_error_content,
                    R.string.dialog_bt_not_on_error_positive_text);
        }
    }

    @Override
    public void onA2dpChange(int state, BluetoothDevice device) {
    }

    public void switchTo(String target) {
        // Unbinding first drops the tracker and the old binding before the new bind carries the
        // target.
        clearService();
        mNewTarget = target;
        startService();
    }

    public void cancelVersionRequest() {
        if (mRequestTask != null) {
            // cancel(true) interrupts the background thread, and onCancelled then runs in place of
            // onPostExecute.
            mRequestTask.cancel(true);
            mRequestTask = null;
        }
    }

    public void doVersionRequest() {
        // Without a target no address is saved, and the read uses whatever unit the service
        // already has.
        if (mRequestTask == null) {
            mRequestTask = new VersionRequestTask(this);
            mRequestTask.execute();
        }
    }

    public void doVersionRequest(String target) {
        if (mRequestTask == null) {
            mRequestTask = new VersionRequestTask(this, target);
            mRequestTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mKonnectBT != null) {
            mKonnectBT.unregisterA2dpStateChangeListener(this);
            mKonnectBT.unregisterBTStateChangeListener(this);
        }
        if (mUpdateService != null) {
            mUpdateService.unregisterStateTracker(mStateTracker);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if a binding is still held, for example when Bluetooth never turned off.
        clearService();
    }

    /**
     * Static, with a weak reference to the activity, so a pending read does not keep the activity
     * alive; each callback first checks that the activity still exists and is not finishing.
     */
    private static class VersionRequestTask extends AsyncTask<Void, Void, KonnectVersion> {

        private WeakReference<Activity> activityWeakReference;
        private Exception exception;
        private String target;

        VersionRequestTask(Activity context) {
            activityWeakReference = new WeakReference<>(context);
        }

        VersionRequestTask(Activity context, String target) {
            activityWeakReference = new WeakReference<>(context);
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
            ConnectingActivity context = (ConnectingActivity) activityWeakReference.get();
            if (context == null || context.isFinishing() || context.isDestroyed()) {
                return;
            }
            context.mDlgHelper.showLoadingDlg(null, R.string.dialog_connect_konnect_content, false);
        }

        @Override
        protected KonnectVersion doInBackground(Void[] aVoid) {
            ConnectingActivity context = (ConnectingActivity) activityWeakReference.get();
            if (context == null || context.isFinishing() || context.isDestroyed()) {
                return null;
            }
            String mcu, dsp;
            try {
                if (target != null) {
                    // The chosen address is stored under connect_address before the two version
                    // reads.
                    KonnectORM.addSetting(context, "connect_address", target);
                }
                // Two blocking reads, MCU first and then DSP; an exception from either lands in
                // the catch below and gives a null result.
                mcu = context.mUpdateService.requestFirmwareVersion(Firmware.TYPE_MCU);
                dsp = context.mUpdateService.requestFirmwareVersion(Firmware.TYPE_DSP);
                // A null release list leads to a version with an empty label built from the raw
                // MCU and DSP values.
                KonnectVersion[] versions = FirmwareManager.getAllFirmwares();
                if (versions != null) {
                    for (KonnectVersion v : versions) {
                        // A release matches only when both parts equal its MCU and DSP entries.
                        if (mcu.equals(v.get(Firmware.TYPE_MCU).getVersion())
                                && dsp.equals(v.get(Firmware.TYPE_DSP).getVersion())) {
                            return v;
                        }
                    }
                    // Unknown combination: label it just below the first listed release
                    String version = FormatUtils.subtract(versions[0].getVersion(), "0.01");
                    // versions[0] needs a non-empty list; an empty one throws, the catch below
                    // records it, and the generic read-failure dialog follows.
                    return new KonnectVersion(version, mcu, dsp);
                } else {
                    return new KonnectVersion("", mcu, dsp);
                }
            } catch (Exception e) {
                // The exception is kept for showKonnectVersion, which uses its type and code to
                // choose the dialog.
                exception = e;
            }
            return null;
        }

        @Override
        protected void onCancelled(KonnectVersion konnectVersion) {
            // Runs after cancel(true); it still clears mRequestTask and records the result, and
            // showKonnectVersion sees isCancelled and only closes the loading dialog.
            ConnectingActivity context = (ConnectingActivity) activityWeakReference.get();
            if (context == null || context.isFinishing() || context.isDestroyed()) {
                return;
            }
            context.mCurrentVersion = konnectVersion;
            context.mRequestTask = null;
            showKonnectVersion(context, konnectVersion);
        }

        @Override
        protected void onPostExecute(KonnectVersion konnectVersion) {
            ConnectingActivity context = (ConnectingActivity) activityWeakReference.get();
            if (context == null || context.isFinishing() || context.isDestroyed()) {
                return;
            }
            context.mCurrentVersion = konnectVersion;
            // Cleared before showing the result, so the checkNewUpgrade started from here, or a
            // new read, can run.
            context.mRequestTask = null;
            showKonnectVersion(context, konnectVersion);
        }

        private void showKonnectVersion(@NonNull ConnectingActivity context, KonnectVersion konnectVersion) {
            if (isCancelled()) {
                context.mDlgHelper.dismiss();
            } else if (konnectVersion != null) {
                // On success the loading dialog stays open, because checkNewUpgrade reuses it and
                // only swaps its text.
                context.mUIState = UI_STATE_REQUESTED;
                context.checkNewUpgrade();
            } else {
                context.mDlgHelper.dismiss();
                if (exception instanceof NetworkErrorException) {
                    context.mDlgHelper.showSimpleDlg(R.string.dialog_no_internet_error_title,
                            R.string.dialog_no_internet_error_content,
                            R.string.dialog_no_internet_error_positive_text);
                } else if (exception instanceof KonnectException) {
                    int code = ((KonnectException) exception).getCode();
                    if (code == KonnectException.KERR_CONNECT_FAILED
                            || code == KonnectException.KERR_CONNECT_TIMEOUT) {
                        // A connect failure with no chosen address opens the scan so the user can
                        // pick a unit, while a failure for a chosen address reports it.
                        if (target == null) {
                            context.showKonnectSearchingDialog();
                        } else {
                            context.mDlgHelper.showSimpleDlg(R.string.dialog_connect_failed_title,
                                    R.string.dialog_connect_failed_content,
                                    R.string.dialog_connect_failed_positive_text);
                        }
                    } else {
                        context.mDlgHelper.showSimpleDlg(R.string.dialog_get_local_version_failed_title,
                                R.string.dialog_get_local_version_failed_content,
                                R.string.dialog_get_local_version_failed_positive_text);
                    }
                } else {
                    context.mDlgHelper.showSimpleDlg(R.string.dialog_get_local_version_failed_title,
                            R.string.dialog_get_local_version_failed_content,
                            R.string.dialog_get_local_version_failed_positive_text);
                }
            }
            // On success, checkNewUpgrade's onPreExecute has already run on this thread during
            // execute, so the state shown here is CHECKING.
            context.updateHintAndContainer(context.mUIState);
        }
    }

    /**
     * Fetches the newest release and compares it with mCurrentVersion, which must be set; it is
     * reached after a successful read or from a refresh in a finished state.
     */
    private void checkNewUpgrade() {
        new AsyncTask<Void, Void, KonnectVersion>() {
            private Exception exception;

            @Override
            protected void onPreExecute() {
                mUIState = UI_STATE_CHECKING;
                updateHintAndContainer(mUIState);
                // Reuses the loading dialog left open by the version read and only changes its
                // text.
                if (mDlgHelper.isShowing()) {
                    mDlgHelper.setContent(R.string.dialog_check_new_content);
                } else {
                    mDlgHelper.showLoadingDlg(null, R.string.dialog_check_new_content, false);
                }
            }

            @Override
            protected KonnectVersion doInBackground(Void[] aVoid) {
                long startTime = System.currentTimeMillis();
                KonnectVersion version = null;
                try {
                    // Any exception is kept so the failure dialog can tell a network error from
                    // other errors.
                    version = FirmwareManager.getNewFirmware();
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
                long costTime = System.currentTimeMillis() - startTime;
                if (costTime < DIALOG_SHOW_MILLIS_MIN) {
                    try {
                        Thread.sleep(DIALOG_SHOW_MILLIS_MIN - costTime);
                    } catch (InterruptedException e) {
                    }
                }
                return version;
            }

            @Override
            protected void onPostExecute(KonnectVersion konnectVersion) {
                // The dialog is closed before the result is shown, so a failure dialog can take
                // its place.
                mDlgHelper.dismiss();
                showNewFirmware(konnectVersion);
            }

            private void showNewFirmware(KonnectVersion konnectVersion) {
                if (konnectVersion == null) {
                    // A failed check falls back to REQUESTED, so the next refresh retries the
                    // check without reading the unit again.
                    mUIState = UI_STATE_REQUESTED;
                    updateHintAndContainer(mUIState);
                    if (exception instanceof NetworkErrorException) {
                        mDlgHelper.showSimpleDlg(R.string.dialog_no_internet_error_title,
                                R.string.dialog_no_internet_error_content,
                                R.string.dialog_no_internet_error_positive_text);
                    } else {
                        mDlgHelper.showSimpleDlg(R.string.dialog_get_remote_version_failed_title,
                                R.string.dialog_get_remote_version_failed_content,
                                R.string.dialog_get_remote_version_failed_positive_text);
                    }
                } else {
                    mToVersion = konnectVersion;
                    // Only a strictly greater release counts as new; an equal or older one gives
                    // NO_NEW.
                    mUIState = mToVersion.compareTo(mCurrentVersion) > 0 ? UI_STATE_NEW : UI_STATE_NO_NEW;
                    updateHintAndContainer(mUIState);
                }
            }
        }.execute();
    }

    @OnClick(R.id.ib_header_action_refresh)
    public void onRefreshButtonClicked() {
        // Same action as the swipe refresh, chosen by the current state.
        onActionRefresh(mUIState);
    }

    @OnClick(R.id.btn_main_new_do)
    public void onDoUpgradeClicked() {
        // The battery check comes before the confirm dialog, so a low battery never reaches
        // UpgradeActivity.
        if (isLowBattery()) {
            mDlgHelper.showSimpleDlg(R.string.dialog_low_battery_title,
                    R.string.dialog_low_battery_content,
                    R.string.dialog_low_battery_positive_text);
            return;
        }
        mDlgHelper.showUpgradeConfirmDlg(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Starts the upgrade only after confirmation, passing the unit's current version
                // and the release chosen by the check or the picker.
                UpgradeActivity.go(ConnectingActivity.this, mCurrentVersion, mToVersion);
            }
        });
    }

    private boolean isLowBattery() {
        AppContext context = AppContext.get();
        // Blocks only when not charging and below 50 percent; 30 percent while charging passes,
        // while 45 percent on battery is refused.
        return !context.isCharging() && context.getBatteryPercentage() < UPGRADE_LOW_BATTERY_ALERT_PERCENTAGE;
    }
}
