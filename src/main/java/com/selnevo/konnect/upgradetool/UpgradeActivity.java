/*
 * Runs a firmware upgrade of a connected device and shows its progress. On creation it binds
 * UpdateService; once connected it registers a state tracker and starts FirmwareUpgradeTask, which
 * picks the target version, downloads firmware files not already stored and hands them to the
 * service. Download progress comes through the task's progress updates; transfer progress, errors
 * and disconnection come through the tracker and are posted to the UI thread. Bluetooth turning
 * off or the A2DP link dropping cancels the task and the service; these and other failures show a
 * dialog whose dismissal finishes the activity, while success opens OverlayerOK.
 */
package com.selnevo.konnect.upgradetool;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivebex.konnectlibrary.UpdateService;
import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bean.KonnectFirmware;
import com.mivebex.konnectlibrary.bluetooth.KonnectBluetooth;
import com.mivebex.konnectlibrary.callback.KonnectStateTracker;
import com.selnevo.konnect.upgradetool.bean.FirmwareVersion;
import com.selnevo.konnect.upgradetool.bean.KonnectVersion;
import com.selnevo.konnect.upgradetool.download.DownloadProgressListener;
import com.selnevo.konnect.upgradetool.util.DialogHelper;
import com.selnevo.konnect.upgradetool.util.FileUtils;
import com.selnevo.konnect.upgradetool.util.FormatUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpgradeActivity extends AppCompatActivity implements KonnectBluetooth.BTStateChangeListener, KonnectBluetooth.A2dpStateChangeListener {

    private static final String TAG = "UpgradeActivity";

    @BindView(R.id.pb_upgrade_progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.tv_upgrade_warning_title)
    TextView mWarningTitle;
    @BindView(R.id.tv_upgrade_warning_content)
    TextView mWarningText;
    @BindView(R.id.tv_upgrade_progress_text)
    TextView mProgressText;
    @BindView(R.id.tv_upgrade_status)
    TextView mStatusText;

    private KonnectBluetooth mKonnectBT;
    private UpdateService mFirmwareUpdate;

    private DialogHelper mDlgHelper;

    /**
     * Holds bindService's result, so clearService only unbinds a binding that was actually made.
     */
    private boolean mServiceBound;

    /**
     * Guards against a second task: doUpgrade only creates one while this is null, and
     * cancelUpgrade or a failed result clears it.
     */
    private FirmwareUpgradeTask mUpgradeTask;

    private KonnectVersion mCurrentVersion;
    /**
     * Null makes the task look up the newest version itself; otherwise that exact version is
     * installed.
     */
    private KonnectVersion mToVersion;

    public static void go(Activity activity, KonnectVersion currentVersion) {
        go(activity, currentVersion, null);
    }

    public static void go(Activity activity, KonnectVersion currentVersion, KonnectVersion toVersion) {
        Intent intent = new Intent(activity, UpgradeActivity.class);
        // Both versions are passed as Parcelable extras; a null toVersion is stored too and read
        // back as null.
        intent.putExtra("current_version", currentVersion);
        intent.putExtra("to_version", toVersion);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering with AppManager lets the dialogs and the success path finish this activity
        // through it.
        AppManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_upgrade);
        ButterKnife.bind(this);
        initData();
        initView();
        // Comes after initData because onServiceConnected reads mToVersion, and the tracker uses
        // the views and the dialog helper.
        startService();
    }

    private void initData() {
        Intent intent = getIntent();
        mCurrentVersion = intent.getParcelableExtra("current_version");
        mToVersion = intent.getParcelableExtra("to_version");
        mDlgHelper = new DialogHelper(this);
        try {
            // If getInstance throws, mKonnectBT stays null and the Bluetooth listener
            // registrations are skipped.
            mKonnectBT = KonnectBluetooth.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mWarningTitle.setText(FormatUtils.fromHtmlString(getString(R.string.upgrade_warning_title)));
        mWarningText.setText(FormatUtils.fromHtmlString(getString(R.string.upgrade_warning_content)));
    }

    private void startService() {
        final Intent intent = new Intent(this, UpdateService.class);
        mServiceBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void clearService() {
        if (mFirmwareUpdate != null) {
            // The tracker is removed before unbinding so the service stops calling back into this
            // activity.
            mFirmwareUpdate.unregisterStateTracker(mStateTracker);
        }
        if (mServiceBound) {
            // The flag is cleared before unbindService, so a repeated call cannot unbind twice.
            mServiceBound = false;
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKonnectBT != null) {
            // Listeners are added on resume and removed in onStop, so Bluetooth events are handled
            // only while the screen is in the foreground.
            mKonnectBT.registerA2dpStateChangeListener(this);
            mKonnectBT.registerBTStateChangeListener(this);
        }
    }

    /**
     * 自动升级
     */
    private void doUpgrade() {
        if (mUpgradeTask == null) {
            mUpgradeTask = new FirmwareUpgradeTask(this);
            mUpgradeTask.execute();
        }
    }

    /**
     * 升级到特定版本
     */
    private void doUpgrade(KonnectVersion targetVersion) {
        // Does nothing when a task already exists, so a second service connection does not start a
        // parallel upgrade.
        if (mUpgradeTask == null) {
            mUpgradeTask = new FirmwareUpgradeTask(this, targetVersion);
            mUpgradeTask.execute();
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "-------onServiceConnected-------");
            mFirmwareUpdate = ((UpdateService.LocalBinder)binder).getService();
            mFirmwareUpdate.registerStateTracker(mStateTracker);

            // mToVersion may be null, and then the task chooses the newest firmware itself.
            doUpgrade(mToVersion);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "-------onServiceDisconnected-------");
            mFirmwareUpdate.unregisterStateTracker(mStateTracker);
            mFirmwareUpdate = null;
        }
    };

    private void cancelUpgrade() {
        if (mUpgradeTask != null) {
            // cancel(true) interrupts doInBackground; nulling the field lets a later doUpgrade
            // start again.
            mUpgradeTask.cancel(true);
            mUpgradeTask = null;
        }
        if (mFirmwareUpdate != null) {
            // Also stops work already handed to the service, which cancelling the task cannot
            // reach.
            mFirmwareUpdate.cancel();
        }
    }

    @Override
    public void onBTChange(int state) {
        // Only the turning-off change is acted on; the listeners are removed at once so later
        // Bluetooth events do not raise another dialog.
        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            cancelUpgrade();
            if (mKonnectBT != null) {
                mKonnectBT.unregisterA2dpStateChangeListener(this);
                mKonnectBT.unregisterBTStateChangeListener(this);
            }
            mDlgHelper.showSimpleDlg(R.string.dialog_bt_not_on_error_title,
                    R.string.dialog_bt_not_on_error_content, R.string.dialog_bt_not_on_error_positive_text);
            mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppManager.getInstance().finishActivity(UpgradeActivity.this);
                }
            });
        }
    }

    @Override
    public void onA2dpChange(int status, BluetoothDevice device) {
        // Only STATE_DISCONNECTED is handled; other A2DP states are ignored.
        if (status == BluetoothProfile.STATE_DISCONNECTED) {
            cancelUpgrade();
            mDlgHelper.showSimpleDlg(R.string.dialog_connect_failed_title,
                    R.string.dialog_connect_failed_content, R.string.dialog_connect_failed_positive_text);
            mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppManager.getInstance().finishActivity(UpgradeActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the back key without calling super, which consumes it so the user
        // cannot leave during the upgrade; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mKonnectBT != null) {
            mKonnectBT.unregisterA2dpStateChangeListener(this);
            mKonnectBT.unregisterBTStateChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here instead of in onStop keeps the service bound and the tracker registered
        // while the activity is only stopped.
        clearService();
    }

    private KonnectStateTracker mStateTracker = new KonnectStateTracker() {
        @Override
        public void onException(String description) {
            Log.w(TAG, description);
            // The callback posts to the UI thread before touching dialogs, since it may be called
            // from another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDlgHelper.showSimpleDlg(R.string.error, getString(R.string.dialog_bluetooth_failed_content), R.string.ok);
                    mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppManager.getInstance().finishActivity(UpgradeActivity.this);
                        }
                    });
                }
            });
        }

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Values from 1 to 98 only move the bar and the text; -1, 0, 99 and 100 also
                    // change the screen's state below.
                    mProgressBar.setProgress(progress);
                    mProgressText.setText(getString(R.string.upgrade_progress_text, progress));
                    // -1 is treated as a failed transfer.
                    if (progress == -1) {
                        mProgressBar.setIndeterminate(false);
                        onUpgradeFailed(getString(R.string.dialog_bluetooth_failed_content));
                    } else if (progress == 0) {
                        mStatusText.setText(R.string.upgrade_status_stream);
                        mProgressBar.setIndeterminate(false);
                    } else if (progress == 99) {
                        // Verifying
                        mStatusText.setText(R.string.upgrade_status_verify);
                        // The bar spins while verifying and is set back to determinate when 100 or
                        // -1 arrives.
                        mProgressBar.setIndeterminate(true);
                    } else if (progress == 100) {
                        mProgressBar.setIndeterminate(false);
                        onUpgradeSucceeded();
                    }
                }
            });
        }

        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelUpgrade();
                    // The dialog appears only when mKonnectBT is null or reports isOpen; otherwise
                    // the upgrade is cancelled without a dialog.
                    if (mKonnectBT == null || mKonnectBT.isOpen()) {
                        mDlgHelper.showSimpleDlg(R.string.dialog_connect_failed_title,
                                R.string.dialog_connect_failed_content, R.string.dialog_connect_failed_positive_text);
                        mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppManager.getInstance().finishActivity(UpgradeActivity.this);
                            }
                        });
                    }
                }
            });
        }
    };

    private void onUpgradeSucceeded() {
        // Releases the task and tells the service to stop before this screen is left.
        cancelUpgrade();
        // OverlayerOK is a separate activity whose OK button exits the whole app through
        // AppManager.
        startActivity(new Intent(this, OverlayerOK.class));
        AppManager.getInstance().finishActivity(this);
    }

    private void onUpgradeFailed(String err) {
        cancelUpgrade();
        mDlgHelper.showSimpleDlg(R.string.error, err, R.string.ok);
        mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppManager.getInstance().finishActivity(UpgradeActivity.this);
            }
        });
    }

    /**
     * 升级成功的界面
     */
    public static class OverlayerOK extends DoubleExitActivity{

        @BindView(R.id.btn_upgrade_done_ok)
        Button okButton;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_upgrade_done);
            ButterKnife.bind(this);
        }

        @OnClick(R.id.btn_upgrade_done_ok)
        public void onOKButtonClicked() {
            AppManager.getInstance().exitApp();
        }
    }

    /**
     * Static, with a weak reference, so a long download does not keep a finished activity alive;
     * each phase checks again that the activity is still usable.
     */
    private static class FirmwareUpgradeTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Codes sent as values[0] to publishProgress; the downloading code also sends the bytes
         * received so far and the total length.
         */
        private static final int PROGRESS_DOWNLOAD_BEGIN = 0;

        private static final int PROGRESS_DOWNLOADING = 1;

        private static final int PROGRESS_DOWNLOAD_END = 2;

        private WeakReference<UpgradeActivity> activityWeakReference;

        /**
         * Set in doInBackground before it returns false, and read in onPostExecute, which
         * AsyncTask runs after the background step has finished.
         */
        private String errorMsg;

        private KonnectVersion targetVersion;

        /**
         * 自动升级
         */
        FirmwareUpgradeTask(UpgradeActivity activity) {
            this(activity, null);
        }

        /**
         * 升级到特定版本
         */
        FirmwareUpgradeTask(UpgradeActivity activity, KonnectVersion targetVersion) {
            activityWeakReference = new WeakReference<>(activity);
            this.targetVersion = targetVersion;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            final UpgradeActivity activity = activityWeakReference.get();
            // Checked first because the activity may have finished between execute and the start
            // of the background work.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }

            KonnectVersion newVersion;
            if (targetVersion == null) {
                try {
                    newVersion = FirmwareManager.getNewFirmware();
                } catch (Exception e) {
                    // A network error stops here with its own message; any other exception goes on
                    // as a null version and gets the remote-version message.
                    if (e instanceof NetworkErrorException) {
                        errorMsg = activity.getString(R.string.dialog_no_internet_error_content);
                        return false;
                    }
                    newVersion = null;
                }

                if (newVersion == null) {
                    errorMsg = activity.getString(R.string.dialog_get_remote_version_failed_content);
                    return false;
                }

                // Without the device's current version there is nothing to compare with, so the
                // device is reported as not connected.
                if (activity.mCurrentVersion == null) {
                    errorMsg = activity.getString(R.string.dialog_connect_failed_content);
                    return false;
                }

                // Remote versions that are equal or older stop here: an equal version gives
                // compareTo 0 and the no-upgrade message.
                if (newVersion.compareTo(activity.mCurrentVersion) <= 0) {
                    errorMsg = activity.getString(R.string.dialog_not_need_upgrade_content);
                    return false;
                }
            } else {
                // 升级到目标版本
                newVersion = targetVersion;
            }

            // Components whose version already matches the device are set to null, so they are
            // neither downloaded nor passed to fromFile.
            if (newVersion.compareTo(Firmware.TYPE_MCU, activity.mCurrentVersion) == 0) {
                newVersion.set(Firmware.TYPE_MCU, null);
            }
            if (newVersion.compareTo(Firmware.TYPE_DSP, activity.mCurrentVersion) == 0) {
                newVersion.set(Firmware.TYPE_DSP, null);
            }

            // Indexed by firmware type, so files[Firmware.TYPE_MCU] and files[Firmware.TYPE_DSP]
            // line up with newVersion.get(i).
            File[] files = new File[Firmware.TYPE_TOTAL];
            final File rootFile = activity.getApplicationContext().getExternalFilesDir(null);

            for (int i = 0; i < Firmware.TYPE_TOTAL; i++) {
                FirmwareVersion version = newVersion.get(i);
                if (version != null) {
                    final String url = version.getUrl();

                    String fileName = FileUtils.getFileNameFromUrl(url);
                    if (fileName == null) {
                        errorMsg = activity.getString(R.string.dialog_internet_failed_content);
                        return false;
                    }
                    // The local name comes from the URL, so a file already stored under that name
                    // is reused instead of downloaded again.
                    File tgt = new File(rootFile, fileName);

                    if (!tgt.exists()) {
                        // 下载
                        publishProgress(PROGRESS_DOWNLOAD_BEGIN);
                        tgt = FirmwareManager.download(url, new DownloadProgressListener() {
                            @Override
                            public void onProgress(long currentBytes, long contentLength, boolean done) {
                                publishProgress(PROGRESS_DOWNLOADING, (int) currentBytes, (int) contentLength);
                            }
                        });
                        // END is sent even when the download fails; onProgressUpdate has no case
                        // for it, so nothing changes on screen.
                        publishProgress(PROGRESS_DOWNLOAD_END);
                        // The file returned by download replaces the planned path, and a null
                        // result is treated as a failed download.
                        if (tgt == null) {
                            errorMsg = activity.getString(R.string.dialog_download_failed_content);
                            return false;
                        }
                    }
                    files[i] = tgt;
                }
            }

            KonnectFirmware targetFirmware;
            try {
                // Either argument may be null when that component was skipped above.
                targetFirmware = KonnectFirmware.fromFile(files[Firmware.TYPE_MCU], files[Firmware.TYPE_DSP]);
            } catch (Exception e) {
                errorMsg = "Bad firmware";
                return false;
            }
            // The service call's result becomes the task's result; false without errorMsg gets the
            // fallback message in onPostExecute.
            return activity.mFirmwareUpdate.requestFirmwareUpdate(targetFirmware);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            UpgradeActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            switch (values[0]) {
                case PROGRESS_DOWNLOAD_BEGIN: {
                    activity.mStatusText.setText(R.string.upgrade_status_download);
                    activity.mProgressBar.setIndeterminate(false);
                    // 下载进度
                    activity.mProgressBar.setProgress(0);
                    activity.mProgressText.setText(activity.getString(R.string.upgrade_progress_text, 0));
                }
                break;

                case PROGRESS_DOWNLOADING: {
                    // The bar's max is the length in bytes while the text shows a percentage: 512
                    // of 2048 bytes gives 512 * 100 / 2048 = 25.
                    activity.mProgressBar.setMax(values[2]);
                    activity.mProgressBar.setProgress(values[1]);
                    activity.mProgressText.setText(activity.getString(R.string.upgrade_progress_text, values[1] * 100 / values[2]));
                }
                break;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            final UpgradeActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (!success) {
                // Cleared on failure so a later doUpgrade could start again; on success it stays
                // set until cancelUpgrade runs.
                activity.mUpgradeTask = null;

                // An empty message comes from requestFirmwareUpdate returning false, which sets no
                // text.
                if (errorMsg == null || errorMsg.length() == 0) {
                    errorMsg = "Request failed!Maybe it is already in process";
                }
                activity.mDlgHelper.showSimpleDlg(R.string.error, errorMsg, R.string.ok);
                activity.mDlgHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppManager.getInstance().finishActivity(activity);
                    }
                });
            } else {
                // 监听开始升级
                activity.mStatusText.setText(R.string.upgrade_status_start);
                // From here on, progress comes through mStateTracker.onProgress, which makes the
                // bar determinate again at 0; max goes back to 100 after holding byte counts
                // during the download.
                activity.mProgressBar.setIndeterminate(true);
                activity.mProgressBar.setProgress(0);
                activity.mProgressBar.setMax(100);
                activity.mProgressText.setText(activity.getString(R.string.upgrade_progress_text, 0));
            }
        }
    }
}
