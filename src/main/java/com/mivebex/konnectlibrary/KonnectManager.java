/*
 * Turns one Bluetooth LE link into connect, write and blocking request calls, shared through a
 * single process-wide instance. BluetoothLeClass events arrive as Messages on a dedicated
 * HandlerThread, where CommandHandler updates the connection state and tells trackers, the
 * listener and connection callbacks. The same handler wakes blocked callers. Blocking callers such
 * as getFirmwareVersion first run connectWithRetry, which waits on mLock until service discovery
 * is signalled. They then store a Request in mRequest, send a command and wait on its semaphore
 * until the handler sets the parsed reply. While firmware update is permitted and a callback is
 * set, replies go to that callback instead of the pending request.
 */
package com.mivebex.konnectlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bean.KonnectRSPCommand;
import com.mivebex.konnectlibrary.bluetooth.BluetoothLeClass;
import com.mivebex.konnectlibrary.callback.ConnectStateListener;
import com.mivebex.konnectlibrary.callback.ConnectionCallback;
import com.mivebex.konnectlibrary.callback.FirmwareUpdateCallback;
import com.mivebex.konnectlibrary.callback.KonnectStateTracker;
import com.mivebex.konnectlibrary.provider.KonnectORM;
import com.mivebex.konnectlibrary.util.ResponsePayloadParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class KonnectManager {

    /**
     * Also used as the name of the handler thread started in getInstance.
     */
    private final static String TAG = KonnectManager.class.getSimpleName();

    /**
     * Values held in mConnectionState; ERROR and DISCONNECTED messages put it back to 0.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Channel numbers passed to BluetoothLeClass to choose a characteristic: commands go to
     * COMMAND, replies arrive as RESPONSE notifications, and sendRaw writes to FIRMWARE.
     */
    public static final int CHANNEL_SETTINGS = 1;
    public static final int CHANNEL_COMMAND = 2;
    public static final int CHANNEL_RESPONSE = 3;
    public static final int CHANNEL_FIRMWARE = 4;

    /**
     * Set by the synchronized connect and disconnect calls on caller threads, and by
     * CommandHandler on the handler thread.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * When true and mFwUpdateCallback is set, each parsed reply goes to that callback, and
     * mRequest never completes from a reply.
     */
    private boolean mUpdatePermit;
    /**
     * Written on the handler thread by SERVICE_DISCOVERY and DISCONNECTED, read by connect after
     * its wait ends.
     */
    private boolean mKonnectServiceDiscovered;

    private Context mContext;
    private BluetoothLeClass mBle;

    /**
     * Only one pending request exists at a time; each getFirmwareVersion call replaces it, and the
     * handler completes whichever one is current.
     */
    private Request mRequest;
    private FirmwareUpdateCallback mFwUpdateCallback;

    /**
     * Zero-length array used only as the monitor for waitFor and notifyDone.
     */
    private final byte[] mLock = new byte[0];
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile KonnectManager mInstance;

    /**
     * Copy-on-write so trackers can register or unregister while the handler thread iterates them.
     */
    private List<KonnectStateTracker> mTrackers = new CopyOnWriteArrayList<>();
    private ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();

    private ConnectStateListener mConnectStateListener;

    private Handler mCommandReceivedHandler;

	/**
	 * If Bluetooth is off, the thread handed in is stopped before throwing, so a failed
	 * construction leaves no running looper behind. The handler is attached only after the check
	 * passes.
	 */
	private KonnectManager(Context context, HandlerThread handlerThread) {
        mContext = context.getApplicationContext();
        mBle = new BluetoothLeClass(context);
        if (!mBle.getBluetoothEnabled()) {
            handlerThread.quit();
            throw new IllegalStateException("Bluetooth isn't ready, please prepare the bluetooth environment before using this class");
        }
        this.mCommandReceivedHandler = new CommandHandler(handlerThread.getLooper());
        mBle.setReceivedHandler(this.mCommandReceivedHandler);
	}

	/**
	 * Double-checked locking; the thread is started before construction so its looper exists for
	 * CommandHandler. Later calls ignore context. If construction throws, mInstance stays null and
	 * the next call tries again.
	 */
	public static KonnectManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (KonnectManager.class) {
                if (mInstance == null) {
                    HandlerThread handlerThread = new HandlerThread(TAG);
                    handlerThread.start();
                    mInstance = new KonnectManager(context, handlerThread);
                }
            }
        }
        return mInstance;
	}

    /**
     * Duplicate registrations are ignored.
     */
    public void register(KonnectStateTracker tracker) {
        if (!mTrackers.contains(tracker)) {
            mTrackers.add(tracker);
        }
    }

    public void unregister(KonnectStateTracker tracker) {
        mTrackers.remove(tracker);
    }

    /**
     * One listener only; each call replaces the previous one, and null clears it.
     */
    public void setConnectStateListener(ConnectStateListener listener) {
        mConnectStateListener = listener;
    }

    public void setConnectionCallbacks(ConnectionCallback callbacks) {
        mConnectionCallbacks.add(callbacks);
    }

    public void unsetConnectionCallbacks(ConnectionCallback callbacks) {
        mConnectionCallbacks.remove(callbacks);
    }

    public void enableFirmwareUpdate(boolean updating) {
        mUpdatePermit = updating;
    }

    public boolean isFirmwareUpdatePermitted() {
        return mUpdatePermit;
    }

    public void setFirmwareUpdateCallback(FirmwareUpdateCallback callback) {
        mFwUpdateCallback = callback;
    }

    public boolean isServiceDiscovered() {
        return mKonnectServiceDiscovered;
    }

    public int getConnectionStatus() {
        return mConnectionState;
    }

    public synchronized void connectDevice(String address) {
        // Only a DISCONNECTED manager starts a link. A CONNECTED one just reports connected again to
        // the ConnectionCallback list, which also hears each real connect and disconnect.
        if (mConnectionState == STATE_CONNECTING) {
            Log.d(TAG, "Connecting, wait ...");
            return;
        }

        if (mConnectionState == STATE_DISCONNECTING) {
            Log.d(TAG, "Operation cancel when disconnecting");
            return;
        }

        if (mConnectionState == STATE_CONNECTED) {
            if (mConnectionCallbacks != null) {
                mConnectionCallbacks.connected(address);
            }
            Log.d(TAG, "Already connected, reuse the previous connection");
            return;
        }

        // Set before asking the stack, so a second call returns early. It leaves CONNECTING only
        // when a CONNECTED, DISCONNECTED or ERROR message arrives.
        mConnectionState = STATE_CONNECTING;
        if (mBle != null) {
            mBle.connect(address);
        }
    }

    /**
     * Makes at most two connect attempts, 2 s apart. Each attempt can wait 5 s for discovery, so a
     * caller can block about 12 s. A missing stored address throws on the first attempt.
     */
    private boolean connectWithRetry() throws KonnectException {
        if (mConnectionState == STATE_CONNECTED) {
            return true;
        }
        if (!connect()) {
            try {
                // An interrupt is only logged, and the second attempt still runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return connect();
        }
        return true;
    }

    /*
     * 链接上设备，并且发现服务
     */
    private boolean connect() throws KonnectException {
        // Reads the stored device address, requests a connection, then waits for the handler to
        // report service discovery. The connection counts as usable only if discovery succeeded.
        if (mConnectionState == STATE_CONNECTED) {
            return true;
        }

        // Falls back to the "a2dp_address" setting when no "connect_address" is stored.
        String address = KonnectORM.getSettingValue(mContext, "connect_address");
        if (address == null) {
            address = KonnectORM.getSettingValue(mContext, "a2dp_address");
        }

        if (address == null) {
            throw new KonnectException(KonnectException.KERR_CONNECT_FAILED,"No default device to connect");
        }

        // A malformed address requests no connection, but the wait below still runs.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            connectDevice(address);
        }

        waitForServicesDiscovered();

        // On failure the state returns to DISCONNECTED, so the next connectDevice is not stopped
        // by a leftover CONNECTING.
        if(!mKonnectServiceDiscovered){
            mConnectionState = STATE_DISCONNECTED;
        }
        return mKonnectServiceDiscovered;
    }

    /**
     * 等待服务发现
     */
    private void waitForServicesDiscovered() {
        waitFor(5000L);
    }

    /**
     * Runs on the handler thread. The flag is written before notifyDone, so a caller woken in
     * connect reads the new value.
     */
    private void notifyConnectedAndServiceDiscovered(boolean discovered) {
        mKonnectServiceDiscovered = discovered;
        notifyDone();
    }

    /**
     * Completes the current request with ok false, so its caller returns at once instead of
     * waiting out its timeout.
     */
    private void notifyFailure() {
        if (mRequest != null) {
            mRequest.setResult(null, false);
        }
    }

    /**
     * No loop around wait: any notifyAll or an interrupt ends the wait early, otherwise it lasts
     * delayMillis.
     */
    private void waitFor(long delayMillis) {
        synchronized (mLock) {
            try {
                mLock.wait(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyDone() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /*
     * 断开连接
     */
    public synchronized void disconnectDevice() {
        // Only a CONNECTED manager starts a disconnect. DISCONNECTING ends when a DISCONNECTED or
        // ERROR message arrives.
        if (mConnectionState == STATE_DISCONNECTED) {
            Log.d(TAG, "Already disconnected");
            return;
        }

        if (mConnectionState == STATE_CONNECTING) {
            Log.d(TAG, "Operation cancel when connecting");
            return;
        }

        if (mConnectionState == STATE_DISCONNECTING) {
            Log.d(TAG, "Disconnecting, wait ...");
            return;
        }

        mConnectionState = STATE_DISCONNECTING;
        mBle.disconnect();
    }

    public boolean setChannelNotification(int channel, boolean enable) {
        return mBle.setCharacteristicNotification(channel, enable);
    }

    public boolean readData(int channel, BluetoothLeClass.UUIDReadCallback callback) {
        return mBle.readCharacteristic(channel, callback);
    }

    /**
     * 向设备发送一条控制命令
     *
     * @param data    命令数据
     * @param callback 发送回调
     */
    public boolean sendData(int channel, byte[] data, BluetoothLeClass.UUIDWriteResponseCallback callback) {
        // Defaults to WRITE_TYPE_NO_RESPONSE; the four-argument overload checks the buffer.
        return sendData(channel, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data, callback);
    }

    /**
     * Blocking call: connect, enable reply notifications, send the download command, then wait up
     * to 200 ms for the parsed reply. Notifications are switched off again after success, send
     * failure or timeout.
     */
    public String getFirmwareVersion(int type) throws KonnectException {
        if (!connectWithRetry()) {
            throw new KonnectException(KonnectException.KERR_CONNECT_TIMEOUT, "Failed after double connect");
        }

        // Any type other than MCU picks the DSP command id here, but sendDownloadCommand throws
        // for types that are neither MCU nor DSP.
        mRequest = new GetRequest(type == Firmware.TYPE_MCU
                ? KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_MCU : KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_DSP, 200);
        // Notifications are enabled before sending, so a fast reply is not missed.
        mBle.setCharacteristicNotification(CHANNEL_RESPONSE, true);
        // Sent with address 0 and size 0.
        if (!sendDownloadCommand(type, 0, 0)) {
            mBle.setCharacteristicNotification(CHANNEL_RESPONSE, false);
            throw new KonnectException(KonnectException.KERR_SEND_FAILED, "Failed after double send");
        }
        // ok becomes true only when the handler stored a parsed reply; a timeout or notifyFailure
        // leaves it false.
        if (!mRequest.waitResult()) {
            mBle.setCharacteristicNotification(CHANNEL_RESPONSE, false);
            throw new KonnectException(KonnectException.KERR_RSP_TIMEOUT, "Timeout of request:" + mRequest.commandId);
        }
        mBle.setCharacteristicNotification(CHANNEL_RESPONSE, false);
        // trim strips surrounding whitespace from the parsed string.
        return mRequest.<String>value("").trim();
    }

    /**
     * 向设备发送一条控制命令
     *
     * @param data          命令数据
     * @param callback        发送回调
     */
    public boolean sendData(int channel, int writeType, byte[] data, BluetoothLeClass.UUIDWriteResponseCallback callback) {
        // Null is rejected explicitly here; the other send methods read data.length directly and
        // so throw NullPointerException on null.
        if (data == null) {
            throw new NullPointerException("buffer == null");
        }
        // 20 bytes fits one write at the default BLE ATT MTU of 23 bytes.
        if (data.length == 0 || data.length > 20) {
            throw new IllegalArgumentException("Invalid buffer length:" + data.length);
        }

        return mBle.writeCharacteristic(channel, writeType, data, callback);
    }

    /**
     * 向设备发送一条带重试机制的同步命令
     * 注意：耗时操作!!!请在子线程中调用
     *
     * @param data 命令数据
     */
    public boolean sendSyncCommandWithRetry(byte[] data) {
        // Each attempt blocks in writeSyncCharacteristic on the command channel. A failed first
        // write is retried once after 50 ms, and the second result is returned as is.
        if (data.length == 0 || data.length > 20) {
            throw new IllegalArgumentException("Invalid buffer length:" + data.length);
        }
        if (!mBle.writeSyncCharacteristic(CHANNEL_COMMAND, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data)) { // 第一次发送失败
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 第二次发送
            return mBle.writeSyncCharacteristic(CHANNEL_COMMAND, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data);
        }
        return true;
    }

    /**
     * 向设备发送一条控制命令
     *
     * @param data 命令数据
     */
    public boolean sendCommand(byte[] data) {
        // Sends with no write callback.
        return sendCommand(data, null);
    }

    /**
     * 向设备发送一条控制命令
     *
     * @param data     命令数据
     * @param callback        发送回调
     */
    public boolean sendCommand(final byte[] data, final BluetoothLeClass.UUIDWriteResponseCallback callback) {
        // Returns whatever writeCharacteristic reports; no reply is awaited here.
        if (data.length == 0 || data.length > 20) {
            throw new IllegalArgumentException("Invalid buffer length:" + data.length);
        }

        return mBle.writeCharacteristic(CHANNEL_COMMAND, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data, callback);
    }

    /**
     * 向设备发送一条原始数据
     *
     * @param data 命令数据
     */
    public boolean sendRaw(final byte[] data) {
        // Sends with no write callback.
        return sendRaw(data, null);
    }

    /**
     * 向设备发送一条原始数据
     *
     * @param data     命令数据
     * @param callback 发送回调
     */
    public boolean sendRaw(final byte[] data, final BluetoothLeClass.UUIDWriteResponseCallback callback) {
        // Same 1 to 20 byte rule as commands, but written to the firmware channel.
        if (data.length == 0 || data.length > 20) {
            throw new IllegalArgumentException("Invalid buffer length:" + data.length);
        }

        return mBle.writeCharacteristic(CHANNEL_FIRMWARE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data, callback);
    }

    /**
     * 释放资源
     */
    public void release() {
        // The singleton is dropped and its handler thread stopped, so later getInstance callers get
        // a new manager. References to this one still point at a closed connection.
        if (mBle != null) {
            mBle.close();
        }
        // Quitting the looper stops CommandHandler, so no later BLE events are handled.
        mCommandReceivedHandler.getLooper().quit();
        mConnectionState = STATE_DISCONNECTED;
        mInstance = null;
    }

    /**
     * Builds a 10-byte packet: byte 0 is 0x04, byte 1 the command id, bytes 2 to 5 the address and
     * bytes 6 to 9 the size, both big-endian. For example, addr 0x00012345 and size 256 give 00 01
     * 23 45 and 00 00 01 00.
     */
    public boolean sendDownloadCommand(int type, int addr, int size) {
        int commandID;
        byte[] payload = new byte[10];
        if (type == Firmware.TYPE_MCU) {
            commandID = KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_MCU;
        } else if(type == Firmware.TYPE_DSP){
            commandID = KonnectRSPCommand.COMMAND_DOWNLOAD_DATA_DSP;
        }else{
            throw new IllegalArgumentException("Invalid type:" + type);
        }
        payload[0] = (byte) 0x04;
        payload[1] = (byte) commandID;
        // Shift then cast keeps the low 8 bits of each byte; negative ints give their
        // two's-complement bytes.
        payload[2] = (byte) (addr >>> 24);
        payload[3] = (byte) (addr >>> 16);
        payload[4] = (byte) (addr >>> 8);
        payload[5] = (byte) addr;
        payload[6] = (byte) (size >>> 24);
        payload[7] = (byte) (size >>> 16);
        payload[8] = (byte) (size >>> 8);
        payload[9] = (byte) size;
        // Uses the blocking send with one retry, so the caller waits for the write.
        return sendSyncCommandWithRetry(payload);
    }

    /**
     * Looks up a static Byte.toHexString(byte, boolean) by reflection at runtime and returns null
     * when the lookup or the call fails.
     */
    public static String byte2HexString(byte b) {
        try {
            Method method = Byte.class.getMethod("toHexString", byte.class, boolean.class);
            return (String) method.invoke(null, b, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }


    /**
     * Runs on the manager's handler thread, so BLE events are handled one at a time in arrival
     * order.
     */
    private class CommandHandler extends Handler {

        CommandHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes that valueOf maps to null are ignored.
            BluetoothLeClass.Message what = BluetoothLeClass.Message.valueOf(msg.what);
            if(what == null){
                return;
            }
            switch (what) {
                // Resets the state without calling any tracker, listener or callback.
                case ERROR:
                    mConnectionState = STATE_DISCONNECTED;
                    break;
                // Order is trackers, then the listener, then callbacks. No address travels with
                // the message, so null is passed.
                case CONNECTED:
                    mConnectionState = STATE_CONNECTED;
                    for (KonnectStateTracker l : mTrackers) {
                        l.onConnected();
                    }

                    if (mConnectStateListener != null) {
                        mConnectStateListener.onConnected();
                    }
                    mConnectionCallbacks.connected(null);
                    break;
                // After telling everyone, this fails the pending request and wakes connect with
                // discovery false, so both kinds of blocked caller return at once.
                case DISCONNECTED:
                    mConnectionState = STATE_DISCONNECTED;

                    for (KonnectStateTracker l : mTrackers) {
                        l.onDisconnected();
                    }

                    if (mConnectStateListener != null) {
                        mConnectStateListener.onDisconnected();
                    }
                    mConnectionCallbacks.disConnected();

                    notifyFailure();
                    notifyConnectedAndServiceDiscovered(false);
                    break;
                case SERVICE_DISCOVERY:
                    // A non-null payload is taken as successful discovery.
                    notifyConnectedAndServiceDiscovered(msg.obj != null);
                    break;
                case UUID_ERROR:
                    notifyFailure();
                    break;
                case UUID:
                    // A payload that fails to parse is logged and dropped, and any pending request
                    // is left to time out.
                    KonnectRSPCommand responsePayload = null;
                    try {
                        responsePayload = new KonnectRSPCommand((byte[]) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (responsePayload != null) {
                        // While update is permitted, replies feed the updater and no request is
                        // completed.
                        if (mUpdatePermit && mFwUpdateCallback != null) {
                            mFwUpdateCallback.handle(responsePayload);
                        } else {
                            ResponsePayloadParser parser = ResponsePayloadParser.findParser(responsePayload.getCommandID());
                            // With no parser for the command id, the request still completes ok,
                            // with a null result. A reply that no request waits for is dropped.
                            Object result = null;
                            if (parser != null) {
                                result = parser.parse(responsePayload);
                            }
                            if (mRequest != null) {
                                mRequest.setResult(result, true);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One-shot handoff between a blocked caller and the handler thread. The semaphore starts with
     * no permits, so waitResult blocks until setResult releases one or millis passes. A setResult
     * that comes before the wait still ends the wait at once.
     */
    private abstract static class Request {

        Object result;
        boolean ok;
        final int commandId;
        final Semaphore semaphore;
        /**
         * Wait bound in milliseconds, for example 200 for the firmware-version request.
         */
        int millis;

        Request(int commandId, int millis) {
            this.result = null;
            this.ok = false;
            this.commandId = commandId;
            this.millis = millis;
            this.semaphore = new Semaphore(0);
        }

        /**
         * The tryAcquire outcome is not used; ok alone tells success, so a timeout returns false.
         */
        public boolean waitResult() throws KonnectException {
            try {
                semaphore.tryAcquire(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return ok;
        }

        public void setResult(Object o, boolean ok) {
            this.ok = ok;
            this.result = o;
            semaphore.release();
        }

        /**
         * Converts the stored result; defaultValue is returned when the request did not succeed.
         */
        public abstract <T> T value(T defaultValue);
    }

    private static class GetRequest extends Request {

        GetRequest(int commandId, int millis) {
            super(commandId, millis);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T value(T defaultValue) {
            if (ok) {
                if (result == null) {
                    return null;
                } else {
                    try {
                        // Byte and Short results are widened when the default is an Integer: a
                        // Byte of -1 with default 0 returns Integer -1.
                        if (defaultValue instanceof Integer && result instanceof Byte) {
                            return (T) Integer.valueOf(((Byte) result).intValue());
                        } else if (defaultValue instanceof Integer && result instanceof Short) {
                            return (T) Integer.valueOf(((Short) result).intValue());
                        } else if (defaultValue instanceof String && result instanceof String) {
                            return (T) result;
                        }

                        return (T) result;
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Log.e(TAG, "cast error, return default!");
                        return defaultValue;
                    }
                }
            } else {
                return defaultValue;
            }
        }
    }

    private static class SetRequest extends Request {

        SetRequest(int commandId, int millis) {
            super(commandId, millis);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T value(T defaultValue) {
            // The result is ignored; success yields Boolean true, otherwise the default.
            return ok ? (T) Boolean.valueOf(true) : defaultValue;
        }
    }

    /**
     * Wraps the callback list so the manager can tell every ConnectionCallback of connects and
     * disconnects.
     */
    private class ConnectionCallbacks {

        /**
         * Duplicates are ignored. Copy-on-write, so callbacks may be added or removed on any thread,
         * even while the handler thread tells them of a connect or disconnect.
         */
        List<ConnectionCallback> list = new CopyOnWriteArrayList<ConnectionCallback>();

        public void add(ConnectionCallback cb) {
            if (!list.contains(cb)) {
                list.add(cb);
            }
        }

        public void remove(ConnectionCallback cb) {
            list.remove(cb);
        }

        /**
         * The address argument is not passed on; each callback gets a bare connected call.
         */
        public void connected(String address) {
            for (ConnectionCallback connectionCallback : list) {
                connectionCallback.connected();
            }
        }

        public void disConnected() {
            for (ConnectionCallback connectionCallback : list) {
                connectionCallback.disconnected();
            }
        }

        /**
         * Forwards a command id and message to every registered callback.
         */
        public void onException(String cmdId,String msg) {
            for (ConnectionCallback r : list) {
                r.onException(cmdId, msg);
            }
        }

        /**
         * Forwards the exception to every registered callback.
         */
        public void connectException(Exception e) {
            for (ConnectionCallback r : list) {
                r.connectException(e);
            }
        }

    }
}
