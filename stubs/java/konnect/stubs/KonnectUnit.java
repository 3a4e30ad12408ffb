/*
 * A BLE peer on Robolectric's Bluetooth shadows that advertises as KONNECT, swaps its own callback
 * in front of the app's and answers command frames from a single-threaded executor after fixed
 * sleeps. Tests can flip flags to make it silent, refuse connections, reject writes or drop
 * chunks, and they read what it heard from received.
 */
package konnect.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.mivebex.konnectlibrary.bluetooth.BluetoothLeClass;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Stand-in for a Konnect unit, the device that the app upgrades, which can't be had here: a BLE
 * peer on Robolectric's Bluetooth shadows. It advertises the Konnect service under the name
 * KONNECT, accepts GATT connections, offers the service with its four characteristics and
 * answers commands on the response channel in KonnectRSPCommand's frame: the version query with
 * its MCU or DSP version, unlock and start with an ack; it gathers the streamed chunks, answers
 * supplement with the chunks it lacks, checks the CRC-32 at verify and then runs the version that
 * the start command carried. Its replies go out from its own thread, as the radio's would.
 */
public class KonnectUnit {
    public static final String NAME = "KONNECT";

    private static final int CHANNEL_SETTINGS = 1;
    private static final int CHANNEL_COMMAND = 2;
    private static final int CHANNEL_RESPONSE = 3;
    private static final int CHANNEL_FIRMWARE = 4;
    private static final int CHUNK_SIZE = 16;
    private static final int SUPPLEMENT_MAX = 4;
    private static final byte ACK = 1;
    private static final byte NACK = 0;
    private static final long LINK_DELAY_MILLIS = 50;
    /** A reply goes out at a later connection event of the link, not at once. */
    private static final long CONNECTION_INTERVAL_MILLIS = 20;

    public final String address;
    /** Every command id and chunk index that reached the unit, in order ("E1", "chunk 3", ...). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final String[] mVersions;
    private final ExecutorService mAir = Executors.newSingleThreadExecutor();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattService mService;
    private volatile boolean mNotifying;
    private volatile boolean mSilent;
    private volatile boolean mRefusing;
    private volatile boolean mRejectingWrites;
    private volatile int mChunksToLose;
    private boolean mUnlocked;
    private int mImageType;
    private byte[] mImage;
    private boolean[] mChunks;
    private byte[] mStartVersion;

    public KonnectUnit(String address, String mcuVersion, String dspVersion) {
        this.address = address;
        mVersions = new String[]{mcuVersion, dspVersion};
    }

    /** Puts the unit in range of the adapter: it can be scanned for and connected. */
    public void enterRange(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, advertisement(), -50, 0));
    }

    public String getVersion(int type) {
        return mVersions[type];
    }

    /** A unit that hears commands but never answers. */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    /** A unit that turns every write away, as when it is busy. */
    public void setRejectingWrites(boolean rejecting) {
        mRejectingWrites = rejecting;
    }

    /** A unit that turns every connection away. */
    public void setRefusing(boolean refusing) {
        mRefusing = refusing;
    }

    /** The next count streamed chunks are lost on the air. */
    public void loseChunks(int count) {
        mChunksToLose = count;
    }

    /** The link drops, as when the unit is switched off. */
    public void loseLink() {
        mAir.execute(() -> {
            if (mGatt != null) gattShadow().notifyDisconnection(address);
        });
    }

    private static byte[] uuid16(String uuid) {
        int short16 = (int) (UUID.fromString(uuid).getMostSignificantBits() >>> 32) & 0xFFFF;
        return new byte[]{(byte) short16, (byte) (short16 >>> 8)};
    }

    private static ScanRecord advertisement() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] service = uuid16(BluetoothLeClass.UUIDS_NAME[0]);
        ad.write(new byte[]{3, 0x03, service[0], service[1]}, 0, 4);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ad.write(name.length + 1);
        ad.write(0x09);
        ad.write(name, 0, name.length);
        return ScanRecord.parseFromBytes(ad.toByteArray());
    }

    private ShadowBluetoothGatt gattShadow() {
        return Shadow.extract(mGatt);
    }

    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = gattShadow();
        mApp = shadow.getGattCallback();
        shadow.setGattCallback(new UnitSide());
        mService = new BluetoothGattService(UUID.fromString(BluetoothLeClass.UUIDS_NAME[0]),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int channel = CHANNEL_SETTINGS; channel <= CHANNEL_FIRMWARE; channel++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(BluetoothLeClass.UUIDS_NAME[channel]),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mService.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        mService.getCharacteristic(UUID.fromString(BluetoothLeClass.UUIDS_NAME[CHANNEL_SETTINGS]))
                .setValue(NAME.getBytes(StandardCharsets.US_ASCII));
        shadow.addDiscoverableService(mService);
        mAir.execute(() -> {
            sleep(LINK_DELAY_MILLIS);
            if (mRefusing) {
                mApp.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(address);
            }
        });
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private static int channelOf(UUID uuid) {
        for (int channel = 1; channel < BluetoothLeClass.UUIDS_NAME.length; channel++) {
            if (UUID.fromString(BluetoothLeClass.UUIDS_NAME[channel]).equals(uuid)) return channel;
        }
        return -1;
    }

    /** What the unit hears: sent on its own thread, after the write has been acknowledged. */
    private void hear(int channel, byte[] data) {
        if (channel == CHANNEL_FIRMWARE) {
            chunk(data);
        } else if (channel == CHANNEL_COMMAND && data.length >= 2) {
            received.add(String.format("%02X", data[1]));
            if (!mSilent) command(data);
        }
    }

    private void chunk(byte[] data) {
        int index = ByteBuffer.wrap(data).getInt();
        received.add("chunk " + index);
        if (mChunksToLose > 0) {
            mChunksToLose--;
            return;
        }
        if (mImage == null || index < 0 || index >= mChunks.length) return;
        System.arraycopy(data, 4, mImage, index * CHUNK_SIZE, Math.min(data.length - 4, mImage.length - index * CHUNK_SIZE));
        mChunks[index] = true;
    }

    private void command(byte[] data) {
        byte id = data[1];
        switch (id & 0xFF) {
            case 0xE3:
            case 0xE5:
                reply(ACK, id, mVersions[id == (byte) 0xE3 ? 0 : 1].getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xE1:
                mUnlocked = true;
                reply(ACK, id);
                break;
            case 0xE2:
            case 0xE4:
                if (!mUnlocked) {
                    reply(NACK, id);
                    break;
                }
                mImageType = id == (byte) 0xE2 ? 0 : 1;
                mImage = new byte[ByteBuffer.wrap(data, 6, 4).getInt()];
                mChunks = new boolean[(mImage.length + CHUNK_SIZE - 1) / CHUNK_SIZE];
                mStartVersion = Arrays.copyOfRange(data, 10, 18);
                reply(ACK, id);
                break;
            case 0xE6:
            case 0xE7:
                ByteBuffer lacking = ByteBuffer.allocate(SUPPLEMENT_MAX * 4);
                for (int i = 0; mChunks != null && i < mChunks.length && lacking.hasRemaining(); i++) {
                    if (!mChunks[i]) lacking.putInt(i);
                }
                if (lacking.position() == 0) {
                    reply(ACK, id);
                } else {
                    reply(NACK, id, Arrays.copyOf(lacking.array(), lacking.position()));
                }
                break;
            case 0xE8:
                CRC32 crc = new CRC32();
                boolean verified = false;
                if (mImage != null) {
                    crc.update(mImage);
                    verified = (int) crc.getValue() == ByteBuffer.wrap(data, 2, 4).getInt();
                }
                if (verified) {
                    mVersions[mImageType] = new String(mStartVersion, StandardCharsets.US_ASCII).trim();
                    mUnlocked = false;
                    mImage = null;
                }
                reply(verified ? ACK : NACK, id);
                break;
            default:
                reply(NACK, id);
                break;
        }
    }

    private void reply(byte ackType, byte commandId, byte... payload) {
        sleep(CONNECTION_INTERVAL_MILLIS);
        if (!mNotifying) return;
        byte[] frame;
        if (payload.length == 0) {
            frame = new byte[]{ackType, commandId};
        } else {
            frame = new byte[payload.length + 3];
            frame[0] = ackType;
            frame[1] = commandId;
            frame[2] = (byte) frame.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
        }
        BluetoothGattCharacteristic response = mService.getCharacteristic(UUID.fromString(BluetoothLeClass.UUIDS_NAME[CHANNEL_RESPONSE]));
        response.setValue(frame);
        mApp.onCharacteristicChanged(mGatt, response, frame);
    }

    /** Sits between the shadow GATT and the app's callback, as the unit's end of the link. */
    private class UnitSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) mNotifying = false;
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (channelOf(descriptor.getCharacteristic().getUuid()) == CHANNEL_RESPONSE) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] data = characteristic.getValue().clone();
            final int channel = channelOf(characteristic.getUuid());
            if (mRejectingWrites) {
                mApp.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            mAir.execute(() -> hear(channel, data));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            received.add("read " + channelOf(characteristic.getUuid()));
            mApp.onCharacteristicRead(gatt, characteristic, status);
        }
    }
}
