/*
 * Wraps one Android GATT connection. connect opens it, and the callback object turns link,
 * discovery and response-channel notification events into Handler messages whose what is a Message
 * ordinal. Channel numbers 1 to 4 are resolved, through the service in UUIDS_NAME[0], to
 * characteristics for notify, read and write. Reads and writes park a callback per characteristic
 * UUID in a concurrent map, and the matching GATT result removes it and calls it. Calls go in this
 * order: connect, then CONNECTED (which starts service discovery by itself), then
 * SERVICE_DISCOVERY, and only then channel operations, since channel lookup goes through the
 * discovered service.
 */
package com.mivebex.konnectlibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * GATT client of one Konnect unit. Link changes, discovered services and notifications on the
 * response channel reach the received handler as {@link Message} codes.
 */
public class BluetoothLeClass {

    /**
     * [0] is the Konnect service; [1] to [4] are the characteristics of KonnectManager's
     * CHANNEL_SETTINGS, CHANNEL_COMMAND, CHANNEL_RESPONSE and CHANNEL_FIRMWARE.
     */
    public static final String[] UUIDS_NAME = {
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "0000ffe2-0000-1000-8000-00805f9b34fb",
            "0000ffe3-0000-1000-8000-00805f9b34fb",
            "0000ffe4-0000-1000-8000-00805f9b34fb",
    };

    /**
     * Index into UUIDS_NAME of the only characteristic whose notifications are forwarded as
     * Message.UUID.
     */
    private static final int CHANNEL_RESPONSE = 3;
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
     * peripheral to start or stop notifying.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SYNC_WRITE_TIMEOUT_MILLIS = 1000L;

    /**
     * Handler codes are the ordinals, so reordering or inserting constants changes every code that
     * receivers compare against.
     */
    public enum Message {
        ERROR, CONNECTED, DISCONNECTED, SERVICE_DISCOVERY, UUID_ERROR, UUID;

        /**
         * The code is the ordinal; an unknown code gives null.
         */
        public static Message valueOf(int what) {
            Message[] all = values();
            return what >= 0 && what < all.length ? all[what] : null;
        }
    }

    public interface UUIDReadCallback {
        void onRead(boolean success, byte[] data);
    }

    public interface UUIDWriteResponseCallback {
        void onWrite(boolean success);
    }

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private Handler mReceivedHandler;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Concurrent because entries are put on the caller's thread and removed in the GATT callback.
     * The maps hold only one pending callback per characteristic UUID, so a second request on the
     * same channel replaces the first one's callback.
     */
    private final Map<UUID, UUIDReadCallback> mReadCallbacks = new ConcurrentHashMap<>();
    private final Map<UUID, UUIDWriteResponseCallback> mWriteCallbacks = new ConcurrentHashMap<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed status reports ERROR whatever newState is, so a failed link attempt and a
            // dropped link look the same to the handler.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                send(Message.ERROR, null);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                send(Message.CONNECTED, null);
                // Discovery runs only after a successful connect; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                send(Message.DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                send(Message.ERROR, null);
            } else {
                // The obj is the Konnect service, or null when the unit does not offer it even
                // though discovery succeeded.
                send(Message.SERVICE_DISCOVERY, gatt.getService(UUID.fromString(UUIDS_NAME[0])));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(UUID.fromString(UUIDS_NAME[CHANNEL_RESPONSE]))) {
                // The value is copied so that a later notification reusing the characteristic's
                // buffer cannot change bytes the handler has not read yet.
                send(Message.UUID, characteristic.getValue().clone());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            // A failure goes both to the handler as UUID_ERROR and to the caller's callback with
            // success false.
            if (!success) send(Message.UUID_ERROR, null);
            // remove makes each callback fire at most once.
            UUIDReadCallback callback = mReadCallbacks.remove(characteristic.getUuid());
            if (callback != null) callback.onRead(success, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            if (!success) send(Message.UUID_ERROR, null);
            UUIDWriteResponseCallback callback = mWriteCallbacks.remove(characteristic.getUuid());
            if (callback != null) callback.onWrite(success);
        }
    };

    public BluetoothLeClass(Context context) {
        mContext = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public boolean getBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void setReceivedHandler(Handler handler) {
        mReceivedHandler = handler;
    }

    /**
     * The what is message.ordinal(), which Message.valueOf maps back; with no handler set, events
     * are dropped.
     */
    private void send(Message message, Object obj) {
        if (mReceivedHandler != null) {
            mReceivedHandler.obtainMessage(message.ordinal(), obj).sendToTarget();
        }
    }

    /**
     * Drops any earlier link, then connects; CONNECTED or ERROR follows on the handler.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        // Releases any earlier GATT object, so its callbacks stop before a new one is stored.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt now rather than waiting for the
        // device to appear.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Valid channels are 1 to 4; 0 is the service itself, and anything out of range, a missing
     * link or an undiscovered service gives null.
     */
    private BluetoothGattCharacteristic getCharacteristic(int channel) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || channel < 1 || channel >= UUIDS_NAME.length) return null;
        BluetoothGattService service = gatt.getService(UUID.fromString(UUIDS_NAME[0]));
        return service == null ? null : service.getCharacteristic(UUID.fromString(UUIDS_NAME[channel]));
    }

    public boolean setCharacteristicNotification(int channel, boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(channel);
        // The local enable alone only routes notifications into onCharacteristicChanged; the
        // descriptor write below is what makes the unit send them.
        if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, only the local setting is changed and the call still counts as
        // success.
        if (descriptor == null) return true;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean readCharacteristic(int channel, UUIDReadCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(channel);
        if (characteristic == null) return false;
        // Registered before the read starts, so a fast reply already finds its callback.
        if (callback != null) mReadCallbacks.put(characteristic.getUuid(), callback);
        if (mBluetoothGatt.readCharacteristic(characteristic)) return true;
        // The read was not started, so the callback is dropped rather than left for an unrelated
        // later reply.
        mReadCallbacks.remove(characteristic.getUuid());
        return false;
    }

    public boolean writeCharacteristic(int channel, int writeType, byte[] data, UUIDWriteResponseCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(channel);
        if (characteristic == null) return false;
        if (callback != null) mWriteCallbacks.put(characteristic.getUuid(), callback);
        // writeType is one of BluetoothGattCharacteristic's WRITE_TYPE constants and decides
        // whether the unit acknowledges the write.
        characteristic.setWriteType(writeType);
        // Type and value are set on the shared characteristic object before the write, since
        // writeCharacteristic sends whatever it currently holds.
        characteristic.setValue(data);
        if (mBluetoothGatt.writeCharacteristic(characteristic)) return true;
        mWriteCallbacks.remove(characteristic.getUuid());
        return false;
    }

    /**
     * Blocks until the write's result arrives, for at most one second.
     */
    public boolean writeSyncCharacteristic(int channel, int writeType, byte[] data) {
        // A one-element array and a latch let the anonymous callback hand its result back; await
        // returning true guarantees result[0] is visible here.
        final boolean[] result = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        boolean sent = writeCharacteristic(channel, writeType, data, new UUIDWriteResponseCallback() {
            @Override
            public void onWrite(boolean success) {
                result[0] = success;
                done.countDown();
            }
        });
        try {
            // False when the write never started, when no reply came within
            // SYNC_WRITE_TIMEOUT_MILLIS, or when the reply reported failure.
            return sent && done.await(SYNC_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS) && result[0];
        } catch (InterruptedException e) {
            return false;
        }
    }
}
