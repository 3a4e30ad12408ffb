/*
 * Wraps the platform Bluetooth adapter in a process-wide singleton. It can turn the adapter on,
 * check bonded devices, request an A2DP connection, relay adapter and A2DP state changes, and run
 * a timed BLE scan. getInstance must be called first: it builds the instance from the application
 * context and throws when BLE is unavailable. The first registered listener of each kind registers
 * a broadcast receiver on the application context, removing the last one unregisters it, and each
 * receiver fans events out through BTListeners. scanLeDevice starts mScanCallback, which forwards
 * results to the PeriodScanCallback, and posts a stop after mScanTimeout ms; mScanning is shared
 * between the call and that delayed runnable.
 */
package com.mivebex.konnectlibrary.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Help class for handling bluetooth device api.
 */

public class KonnectBluetooth {

    /**
     * Compared with equals in isKonnectDevice, so matching is exact and case-sensitive; "konnect"
     * does not match.
     */
    private final static String DEVICE_NAME = "KONNECT";
    /**
     * Milliseconds: 10 * 1000 = 10000 ms is the delay before a started scan stops itself.
     */
    private final static int SCAN_PERIOD_DEFAULT = 10 * 1000; //10s
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile KonnectBluetooth mInstance;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread making the first
     * getInstance call; that thread needs a Looper, and the timed scan stop runs there.
     */
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private PeriodScanCallback mPeriodScanCallback;
    /**
     * True from a successful startScan until the timed stop or an explicit stop; scanLeDevice uses
     * it to refuse a second start or a stop when nothing runs.
     */
    private boolean mScanning;
    /**
     * Read only when a scan starts, so changing it affects later scans, not the one already
     * running.
     */
    private int mScanTimeout = SCAN_PERIOD_DEFAULT;
    private BTListeners mListeners;
    /**
     * Registered only while at least one adapter-state listener is held.
     */
    private BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // STATE_OFF is the fallback when the broadcast carries no state extra.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (mListeners != null) {
                    mListeners.onBTChanged(state);
                }
            }
        }
    };
    /**
     * Registered only while the A2DP listener list is non-empty; passes the broadcast's state and
     * device to every A2DP listener.
     */
    private BroadcastReceiver mA2dpStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            mListeners.onA2dpChanged(state, device);
        }
    };
    /**
     * One shared instance, because stopScan must receive the same callback object that startScan
     * was given; results arriving while no PeriodScanCallback is set are dropped.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mPeriodScanCallback != null) {
                mPeriodScanCallback.onScan(result.getDevice(), result.getRssi());
            }
        }
    };

    private KonnectBluetooth(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        mHandler = new Handler();
        mListeners = new BTListeners();
        // getAdapter returns null on hardware without Bluetooth; isSupportBLE then reports false.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Builds the singleton on the first call only, so later calls' contexts never affect
     * construction. The BLE check runs on every call with the caller's context, and the instance
     * stays stored even when the check throws.
     */
    public static KonnectBluetooth getInstance(Context context) throws Exception {
        if (mInstance == null) {
            synchronized (KonnectBluetooth.class) {
                if (mInstance == null) {
                    mInstance = new KonnectBluetooth(context.getApplicationContext());
                }
            }
        }

        if (!mInstance.isSupportBLE(context)) throw new Exception("BLE is not supported");

        return mInstance;
    }

    public boolean isSupportBLE(Context context) {
        // True only when an adapter exists and the package manager reports FEATURE_BLUETOOTH_LE.
        return !(mBluetoothAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * Returns this so it chains with setScanTimeout; replacing it mid-scan redirects later results
     * and the onFinish call.
     */
    public KonnectBluetooth setPeriodScanCallback(PeriodScanCallback periodScanCallback) {
        mPeriodScanCallback = periodScanCallback;
        return this;
    }

    /**
     * Milliseconds, with no range check; the value is passed straight to postDelayed when the next
     * scan starts.
     */
    public KonnectBluetooth setScanTimeout(int timeout) {
        mScanTimeout = timeout;
        return this;
    }

    /**
     * Open bluetooth adapter
     *
     * @param activity activity used to ask the user to enable bluetooth
     * @param requestCode request code; a negative value enables bluetooth directly
     */
    public void open(Activity activity, int requestCode) {
        // A negative request code turns the adapter on without asking the user. Otherwise it is
        // the request code returned in onActivityResult.
        if (requestCode < 0) {
            //Turn on BT Directly
            mBluetoothAdapter.enable();
        } else {
            //Turn on BT with user confirmation.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back in the activity's onActivityResult with this request
            // code.
            activity.startActivityForResult(enableBtIntent, requestCode);
        }
    }

    public boolean isOpen() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * @param name the BT device name
     * @return true if the name is the Konnect device name
     */
    public static boolean isKonnectDevice(String name) {
        return name != null && DEVICE_NAME.equals(name);
    }

    /**
     * True only for a bonded device that has the Konnect name and whose address equals
     * deviceAddress exactly, so letter case must match the adapter's address format.
     */
    public boolean isBonded(String deviceAddress) {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice item : pairedDevices) {
            if (isKonnectDevice(item.getName()) && deviceAddress.equals(item.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public void connectA2DP(Context context, final String mac) {
        // Nothing is requested when the adapter already reports A2DP connected, whichever device
        // that is.
        if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothA2dp.STATE_CONNECTED) {
            // The proxy arrives asynchronously, so this method returns before any connection
            // attempt is made.
            mBluetoothAdapter.getProfileProxy(context.getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) proxy;
                    Class<?> clazz = bluetoothA2dp.getClass();
                    try {
                        // connect is hidden API, so it is called via reflection
                        Method method = clazz.getMethod("connect", BluetoothDevice.class);
                        method.invoke(bluetoothA2dp, mBluetoothAdapter.getRemoteDevice(mac));
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        // Reflection failures are only printed; the caller gets no signal that the
                        // request failed.
                        e.printStackTrace();
                    }
                    // The proxy is closed right after the single attempt, whether or not it
                    // succeeded.
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.A2DP);
        }
    }


    /**
     * Only listeners that are Activities are accepted; others are silently ignored. The empty
     * check runs before addBT so the receiver is registered exactly when the first listener
     * arrives.
     */
    public void registerBTStateChangeListener(BTStateChangeListener btListener) {
        if (!(btListener instanceof Activity)) return;

        if (mListeners.isBTEmpty()) {
            Context appContext = ((Activity) btListener).getApplicationContext();
            appContext.registerReceiver(mBTStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        if (mListeners.addBT(btListener)) {
            // A newly added listener immediately gets the current adapter state; a duplicate gets
            // no call.
            btListener.onBTChange(mBluetoothAdapter.getState());
        }
    }

    public void unregisterBTStateChangeListener(BTStateChangeListener btListener) {
        if (!(btListener instanceof Activity)) return;

        // Unregisters the receiver only when this call removed a listener and left the list empty,
        // mirroring registration for the first listener.
        if (mListeners.removeBT(btListener) && mListeners.isBTEmpty()) {
            Context appContext = ((Activity) btListener).getApplicationContext();
            appContext.unregisterReceiver(mBTStateReceiver);
        }
    }

    /**
     * Same Activity rule as the adapter-state listener. A newly added listener is told the current
     * A2DP state: asynchronously with a device when connected, otherwise at once with
     * STATE_DISCONNECTED and a null device.
     */
    public void registerA2dpStateChangeListener(A2dpStateChangeListener a2dpListener) {
        if (!(a2dpListener instanceof Activity)) return;

        Context appContext = ((Activity) a2dpListener).getApplicationContext();
        if (mListeners.isA2dpEmpty()) {
            appContext.registerReceiver(mA2dpStateReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        }

        if (mListeners.addA2dp(a2dpListener)) {
            int state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothAdapter.getProfileProxy(appContext, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> list = proxy.getConnectedDevices();
                        // With several connected devices only the first is reported; an empty list
                        // produces no callback.
                        if (list != null && list.size() > 0) {
                            a2dpListener.onA2dpChange(BluetoothProfile.STATE_CONNECTED, list.get(0));
                        }
                        mBluetoothAdapter.closeProfileProxy(profile, proxy);
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                    }
                }, BluetoothProfile.A2DP);
            } else {
                a2dpListener.onA2dpChange(BluetoothProfile.STATE_DISCONNECTED, null);
            }
        }
    }

    public void unregisterA2dpStateChangeListener(A2dpStateChangeListener a2dpListener) {
        if (!(a2dpListener instanceof Activity)) return;

        // Receiver removed only when a listener was actually removed and none remain.
        if (mListeners.removeA2dp(a2dpListener) && mListeners.isA2dpEmpty()) {
            Context appContext = ((Activity) a2dpListener).getApplicationContext();
            appContext.unregisterReceiver(mA2dpStateReceiver);
        }
    }

    /**
     * @param enable 扫描 or 结束
     */
    public boolean scanLeDevice(final boolean enable) throws BTNotOnException {
        // Throws BTNotOnException when the adapter is off. Returns false without acting when the
        // request matches the current state, and true after starting or stopping.
        if (!isOpen()) throw new BTNotOnException();

        // && binds tighter than ||, so this is (scanning and start) or (idle and stop); for
        // example, stop while idle returns false.
        if (mScanning && enable || !mScanning && !enable) {
            return false;
        }

        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            // Restricts results to advertisers of the first UUID in BluetoothLeClass.UUIDS_NAME.
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(BluetoothLeClass.UUIDS_NAME[0]))
                    .build();
            filters.add(filter);
            try {
                scanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
            } catch (Exception exception) {
                // Wrapping succeeds only for an IllegalStateException whose message is exactly the
                // adapter-off text. Any other failure, such as a missing permission, is rethrown
                // as it is. Either way the scan is not marked active.
                BTNotOnException notOnException = null;
                try {
                    notOnException = new BTNotOnException(exception);
                } catch (Exception ignore) {
                }
                if (notOnException != null) throw notOnException;
                throw exception;
            }
            // Set only after startScan returns normally, so a failed start leaves the flag false
            // and allows a retry.
            mScanning = true;
            // Captures this scanner and runs after mScanTimeout ms on the handler's thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    try {
                        scanner.stopScan(mScanCallback);
                    } catch (Exception exception) {
                        // A failed stop clears mPeriodScanCallback, which skips onFinish and drops
                        // results until a new callback is set.
                        mPeriodScanCallback = null;
                    }

                    if (mPeriodScanCallback != null)
                        mPeriodScanCallback.onFinish();
                }
            }, mScanTimeout);
        } else {
            try {
                scanner.stopScan(mScanCallback);
            } catch (Exception exception) {
                // Only a failure convertible to BTNotOnException is rethrown; any other is
                // swallowed, and the flag is still cleared below.
                BTNotOnException notOnException = null;
                try {
                    notOnException = new BTNotOnException(exception);
                } catch (Exception ignore) {
                }
                if (notOnException != null) throw notOnException;
            }

            // A null token removes every pending post on this handler, including the timed stop,
            // so onFinish is not called after an explicit stop.
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
        }
        return true;
    }

    /**
     * Receives BluetoothAdapter state values such as STATE_OFF.
     */
    public interface BTStateChangeListener {
        void onBTChange(int state);
    }

    public interface A2dpStateChangeListener {
        void onA2dpChange(int state, BluetoothDevice device);
    }

    /**
     * With default scan settings onScan may fire many times for the same device; onFinish fires
     * only after the timed stop, never after an explicit stop.
     */
    public interface PeriodScanCallback {
        void onScan(BluetoothDevice device, int rssi);

        void onFinish();
    }

    /**
     * The message-taking constructors throw IllegalArgumentException unless the input matches, and
     * scanLeDevice uses that as its test. The message is never passed to the superclass, so
     * getMessage returns null.
     */
    public class BTNotOnException extends IllegalStateException {
        public BTNotOnException() {
        }

        public BTNotOnException(String detailMessage) throws IllegalArgumentException {
            if (detailMessage.equals("BT Adapter is not turned ON")) {
            } else {
                throw new IllegalArgumentException("Invalid message:" + detailMessage);
            }
        }

        public BTNotOnException(Exception exception) throws IllegalArgumentException {
            // this(...) must come first, so the message check runs before the type check. A null
            // message makes equals throw NullPointerException, which scanLeDevice's catch also
            // treats as not convertible.
            this(exception.getMessage());
            if (exception instanceof IllegalStateException) {
            } else {
                throw new IllegalArgumentException("Not an IllegalStateException");
            }
        }
    }

    /**
     * Copy-on-write lists let register and unregister calls made during dispatch leave the current
     * iteration unaffected.
     */
    private class BTListeners {
        private List<BTStateChangeListener> btList;
        private List<A2dpStateChangeListener> a2dpList;

        BTListeners() {
            btList = new CopyOnWriteArrayList<>();
            a2dpList = new CopyOnWriteArrayList<>();
        }

        boolean isBTEmpty() {
            return btList.size() == 0;
        }

        boolean isA2dpEmpty() {
            return a2dpList.size() == 0;
        }

        boolean addBT(BTStateChangeListener listener) {
            // Returns false for a duplicate, which is how the register methods know to skip the
            // initial state callback.
            return !btList.contains(listener) && btList.add(listener);
        }

        boolean addA2dp(A2dpStateChangeListener listener) {
            return !a2dpList.contains(listener) && a2dpList.add(listener);
        }

        boolean removeBT(BTStateChangeListener listener) {
            // False when the listener was absent, so unregister leaves the receiver in place.
            return btList.remove(listener);
        }

        boolean removeA2dp(A2dpStateChangeListener listener) {
            return a2dpList.remove(listener);
        }

        void onBTChanged(int state) {
            for (BTStateChangeListener listener : btList) {
                if (listener != null) {
                    listener.onBTChange(state);
                }
            }
        }

        void onA2dpChanged(int state, BluetoothDevice device) {
            for (A2dpStateChangeListener listener : a2dpList) {
                if (listener != null) {
                    listener.onA2dpChange(state, device);
                }
            }
        }

        @Override
        public String toString() {
            return "BTListeners{" +
                    "btList=" + btList +
                    ", a2dpList=" + a2dpList +
                    '}';
        }
    }
}
