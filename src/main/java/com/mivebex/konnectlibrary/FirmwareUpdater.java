/*
 * Sends a firmware image to a Konnect device as a chain of steps: an enter-upgrade command, a
 * transmit command, 16-byte raw chunks, retransmit rounds, and a CRC verify. Each step is started
 * by an UPDATE_* message posted to the Handler given in setStateHandler; which method runs for
 * each message is up to that Handler. Device responses reach handle(), which drops any whose
 * command ID is not mPendingCommand, cancels that step's timeout Runnable, and posts the next
 * step, a retry of the same step, or UPDATE_FINISHED. One retry counter and one chunk cursor are
 * shared across all steps, and setStateHandler must be called before unlock because every step and
 * timeout posts through mStateHandler.
 */
package com.mivebex.konnectlibrary;

import android.content.Context;
import android.os.Handler;

import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bean.KonnectRSPCommand;
import com.mivebex.konnectlibrary.callback.FirmwareUpdateCallback;
import com.mivebex.konnectlibrary.callback.UpdateProgressListener;
import com.mivebex.konnectlibrary.util.CRCUtils;

import java.nio.ByteOrder;

/**
 * Konnect firmware update
 *
 * <p>Steps:</p><ol>
 * <li>enterUpgradeMode {@link #unlock()}</li>
 * <li>transmitData {@link #start()}</li>
 * <li>streamData {@link #stream()}</li>
 * <li>retransmitData {@link #supplement()}</li>
 * <li>-&gt;streamData</li>
 * <li>-&gt;retransmitData</li>
 * <li>verify {@link #verify()}</li>
 * </ol>
 *
 */
public class FirmwareUpdater implements FirmwareUpdateCallback {
    private static final String TAG = "FirmwareUpdater";

    /**
     * Message codes posted to mStateHandler. UPDATE_FINISHED carries arg1 = 1 with no obj on
     * success, or arg1 = -1 with an error String in obj on failure.
     */
    public static final int UPDATE_REQUEST = 100;
    public static final int UPDATE_BEGIN = 1;
    public static final int UPDATE_STREAM = 2;
    public static final int UPDATE_RESTREAM = 3;
    public static final int UPDATE_SUPPLEMENT = 23;
    public static final int UPDATE_VERIFY = 4;
    public static final int UPDATE_FINISHED = 5;

    /**
     * The counter is tested with < 2 and then incremented, so one step is sent at most three
     * times: the first send plus two retries, then UPDATE_FINISHED.
     */
    private static final int TRY_COUNT_TOTAL = 2; // total try counts
    /**
     * Shared by every step and every timeout Runnable. Each success path resets it to 0, and
     * stream() reuses it to count consecutive failed chunk sends.
     */
    private int mRetryCount;

    /**
     * Payload bytes per raw message. Each message carries a 4-byte chunk index before the payload.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * stream() gives up after 32 failed sends in a row; any successful send resets the count.
     */
    private static final int CHUNK_CONTINUE_FAILED_TOLERANCE = 32;

    private Context mContext;
    private KonnectManager mKonnectManager;
    private Firmware mFirmware;
    private byte[] mUpdateBuffer;
    private long mStartTime;
    private int mChunkDone;
    private int mChunkTotal;
    /**
     * Chunk indices read from the payload of a NACK to the retransmit command, walked by
     * reStream() using mChunkDone as cursor.
     */
    private int[] mReStreamIndices; // retransmit chunks
    /**
     * The only command ID whose response handle() acts on; each step sets it right after sending
     * its command.
     */
    private byte mPendingCommand;
    private int mProgress;
    private UpdateProgressListener mProgressListener;
    private Handler mStateHandler;

    /**
     * One-element array used both as a flag and as the monitor. It is false while a step is
     * setting mPendingCommand and its timeout, and true once both are in place.
     */
    private final boolean[] mHandleLock = new boolean[1];
    /**
     * Each timeout Runnable re-posts its own step's message while retries remain, otherwise resets
     * the counter and posts UPDATE_FINISHED with arg1 -1 and a message naming the command.
     */
    private Runnable mUnlockTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_REQUEST).sendToTarget();
            } else {
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "COMMAND_ENTER_UPG_MODE timeout").sendToTarget();
            }
        }
    };
    private Runnable mStartTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_BEGIN).sendToTarget();
            } else {
                mRetryCount = 0;
                // The failure text names the MCU or DSP command depending on which one start()
                // recorded as pending.
                final String message = mPendingCommand == KonnectRSPCommand.COMMAND_TRANSMIT_DATA_MCU
                        ? "COMMAND_TRANSMIT_DATA_MCU timeout" : "COMMAND_TRANSMIT_DATA_DSP timeout";
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, message).sendToTarget();
            }
        }
    };
    private Runnable mSupplementTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_SUPPLEMENT).sendToTarget();
            } else {
                mRetryCount = 0;
                final String message = mPendingCommand == KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_MCU
                        ? "COMMAND_RETRANSMIT_DATA_MCU timeout" : "COMMAND_RETRANSMIT_DATA_DSP timeout";
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, message).sendToTarget();
            }
        }
    };
    private Runnable mVerifyTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_VERIFY).sendToTarget();
            } else {
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "COMMAND_VERIFY_IMAGE timeout").sendToTarget();
            }
        }
    };

    /**
     * Puts the manager into firmware-update mode, registers this object so responses reach
     * handle(), and turns on notifications for the response channel, all at construction.
     */
    public FirmwareUpdater(Context context, KonnectManager konnectManager, Firmware firmware) {
        mContext = context.getApplicationContext();
        mKonnectManager = konnectManager;
        mFirmware = firmware;

        mKonnectManager.enableFirmwareUpdate(true);
        mKonnectManager.setFirmwareUpdateCallback(this);
        mKonnectManager.setChannelNotification(KonnectManager.CHANNEL_RESPONSE, true);
    }

    public void setUpdateProgressListener(UpdateProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Must be set before unlock(): every step, retry and timeout in this class posts to this
     * Handler.
     */
    public void setStateHandler(Handler stateHandler) {
        mStateHandler = stateHandler;
    }

    /*
     * Step 1. Send command COMMAND_ENTER_UPG_MODE
     */
    public void unlock() {
        sendEnterUpgradeModeCommand();
        mStartTime = System.currentTimeMillis();
        // Clearing the flag makes handle() wait up to 10 ms for the notify in
        // notifyCallbackState(true), so a fast response is not compared against the previous
        // step's mPendingCommand.
        notifyCallbackState(false);
        mPendingCommand = KonnectRSPCommand.COMMAND_ENTER_UPG_MODE;
        // The enter-upgrade response must arrive within 500 ms, or mUnlockTimeoutCallback retries.
        mStateHandler.postDelayed(mUnlockTimeoutCallback, 500L);
        notifyCallbackState(true);
    }
    public boolean sendEnterUpgradeModeCommand() {
        final byte commandID = KonnectRSPCommand.COMMAND_ENTER_UPG_MODE;
        byte[] data = new byte[] {
                1 + 1, // pktSize
                commandID,
        };

        return mKonnectManager.sendCommand(data);
    }

    /*
     * Step 2. Send command COMMAND_TRANSMIT_DATA_MCU or COMMAND_TRANSMIT_DATA_DSP
     */
    public void start() {
        int type = mFirmware.getType();
        byte[] versions = mFirmware.getVersions();
        mUpdateBuffer = mFirmware.getPayload();
        mChunkDone = 0;
        // Ceiling division: a 1000-byte payload gives (1000 + 15) / 16 = 63 chunks, the last one
        // holding 8 bytes.
        mChunkTotal = (mUpdateBuffer.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        // Starting at -1 lets the first report of 0% pass the progress > mProgress test.
        mProgress = -1;

        // The CRC field is sent as 0; the image CRC is computed and sent only in verify().
        sendTransmitCommand(type, 0, mUpdateBuffer.length, versions);
        mStartTime = System.currentTimeMillis();
        notifyCallbackState(false);
        mPendingCommand = type == Firmware.TYPE_MCU
                ? KonnectRSPCommand.COMMAND_TRANSMIT_DATA_MCU : KonnectRSPCommand.COMMAND_TRANSMIT_DATA_DSP;
        mStateHandler.postDelayed(mStartTimeoutCallback, 10000L);
        notifyCallbackState(true);
    }
    public boolean sendTransmitCommand(int type, int imageCRC, int imageSize, byte[] version) {
        final byte commandID;
        if (type == Firmware.TYPE_MCU) {
            commandID = KonnectRSPCommand.COMMAND_TRANSMIT_DATA_MCU;
        } else if (type == Firmware.TYPE_DSP) {
            commandID = KonnectRSPCommand.COMMAND_TRANSMIT_DATA_DSP;
        } else {
            // An unknown type throws before anything is sent, so start() leaves no timeout
            // pending.
            throw new IllegalArgumentException("Invalid type:" + type);
        }
        // Frame layout: size byte, command ID, CRC in bytes 2-5 and image size in bytes 6-9, both
        // big-endian, then the version bytes from offset 10. A version longer than 8 bytes makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] data = new byte[18];
        data[0] = 1 + 2; // pktSize
        data[1] = commandID;
        data[2] = (byte) (imageCRC >>> 24);
        data[3] = (byte) (imageCRC >>> 16);
        data[4] = (byte) (imageCRC >>> 8);
        data[5] = (byte) imageCRC;
        data[6] = (byte) (imageSize >>> 24);
        data[7] = (byte) (imageSize >>> 16);
        data[8] = (byte) (imageSize >>> 8);
        data[9] = (byte) imageSize;
        System.arraycopy(version, 0, data, 10, version.length);

        return mKonnectManager.sendCommand(data);
    }

    /*
     * Step 3. Start streaming firmware image data. One message per chunk
     */
    public void stream() {
        // A failed send is not repeated here; mChunkDone still advances below, and only the run of
        // consecutive failures is counted.
        if (streamChunk(mChunkDone)) {
            mRetryCount = 0;
        } else if (++mRetryCount >= CHUNK_CONTINUE_FAILED_TOLERANCE) {
            mRetryCount = 0;
            mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "Failed to stream firmware").sendToTarget();
            return;
        }

        reportProgressInPercentage();

        // post next chunk
        mChunkDone++;
        // Chunks are paced 25 ms apart. After the last chunk, the retransmit step is posted 100 ms
        // later.
        if (mChunkDone < mChunkTotal) {
            // stream next chunk
            mStateHandler.sendMessageDelayed(mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_STREAM), 25L);
        } else {
            // check supplements
            mStateHandler.sendMessageDelayed(mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_SUPPLEMENT), 100L);
        }
    }

    private void reportProgressInPercentage() {
        // check progress
        int progress = mChunkDone * 100 / mChunkTotal;
        if (progress > mProgress) {
            mProgress = progress;
            // post progress
            if (mProgressListener != null) {
                mProgressListener.onProgress(mProgress);
            }
        }
    }

    public void reStream() {
        // Here mChunkDone indexes mReStreamIndices, not the image. supplement() resets it to 0
        // before each round.
        streamChunk(mReStreamIndices[mChunkDone]);

        // post next chunk
        mChunkDone++;
        // After the last listed chunk, control returns to supplement(), so retransmit rounds
        // repeat until the device ACKs.
        if (mChunkDone < mReStreamIndices.length) {
            // stream next chunk
            mStateHandler.sendMessageDelayed(mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_RESTREAM), 25L);
        } else {
            // check supplements
            mStateHandler.sendMessageDelayed(mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_SUPPLEMENT), 100L);
        }
    }

    private boolean streamChunk(int index) {
        // construct message
        int payloadSize = CHUNK_SIZE;
        // When 16 bytes or fewer remain, the payload is the remainder: for a 1000-byte image,
        // chunk 62 starts at 992 and carries 8 bytes.
        if (mUpdateBuffer.length - index * CHUNK_SIZE <= CHUNK_SIZE) {
            payloadSize = mUpdateBuffer.length - index * CHUNK_SIZE;
        }
        byte[] data = new byte[payloadSize + 4];
        // Chunk index in big-endian order ahead of the payload. sendRaw sends it without the size
        // and command header used by sendCommand.
        data[0] = (byte) (index >>> 24);
        data[1] = (byte) (index >>> 16);
        data[2] = (byte) (index >>> 8);
        data[3] = (byte) (index);
        System.arraycopy(mUpdateBuffer, index * CHUNK_SIZE, data, 4, payloadSize);

        return mKonnectManager.sendRaw(data);
    }

    /*
     * Step 4. Supplement firmware image
     */
    public void supplement() {
        int type = mFirmware.getType();

        // The reset is needed before reStream walks mReStreamIndices from its first entry.
        mChunkDone = 0;
        sendRetransmitCommand(type);
        mStartTime = System.currentTimeMillis();
        notifyCallbackState(false);
        mPendingCommand = type == Firmware.TYPE_MCU
                ? KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_MCU : KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_DSP;
        mStateHandler.postDelayed(mSupplementTimeoutCallback, 10000L);
        notifyCallbackState(true);
    }
    public boolean sendRetransmitCommand(int type) {
        final byte commandID;
        if (type == Firmware.TYPE_MCU) {
            commandID = KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_MCU;
        } else if (type == Firmware.TYPE_DSP) {
            commandID = KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_DSP;
        } else {
            throw new IllegalArgumentException("Invalid type:" + type);
        }
        // Two-byte frame of size and command ID; an unknown type throws before sending.
        byte[] data = new byte[] {
            1 + 4, // pktSize
            commandID,
        };

        return mKonnectManager.sendCommand(data);
    }

    /*
     * Step 5. Verify firmware
     */
    public void verify() {
        // The CRC of the whole payload is cast to int, keeping its low 32 bits, and sent
        // big-endian by sendVerifyImageCommand.
        int expectedCRC = (int) CRCUtils.blockCRC(mUpdateBuffer);
        sendVerifyImageCommand(expectedCRC);
        mStartTime = System.currentTimeMillis();
        notifyCallbackState(false);
        mPendingCommand = KonnectRSPCommand.COMMAND_VERIFY_IMAGE;
        // verify timeout is 30s for MCU and 120s for DSP
        mStateHandler.postDelayed(mVerifyTimeoutCallback, mFirmware.getType() == Firmware.TYPE_MCU ? 30000L : 120000L);
        notifyCallbackState(true);
    }
    public boolean sendVerifyImageCommand(int expectedCRC) {
        final byte commandID = KonnectRSPCommand.COMMAND_VERIFY_IMAGE;
        byte[] data = new byte[] {
            1 + 5, // pktSize
            commandID,
            (byte) (expectedCRC >>> 24),
            (byte) (expectedCRC >>> 16),
            (byte) (expectedCRC >>> 8),
            (byte) expectedCRC
        };

        return mKonnectManager.sendCommand(data);
    }

    /**
     * Setting true wakes any thread blocked in waitCallbackPosted. Setting false only marks a step
     * as being set up.
     */
    private void notifyCallbackState(boolean lockValue) {
        synchronized (mHandleLock) {
            mHandleLock[0] = lockValue;
            if (lockValue) {
                mHandleLock.notifyAll();
            }
        }
    }

    /**
     * Returns true at once if the flag is set. Otherwise it waits up to timeout ms and returns
     * false if the full time passed or the wait was interrupted. handle() does not use the result.
     */
    private boolean waitCallbackPosted(int timeout) {
        synchronized (mHandleLock) {
            if (mHandleLock[0]) return true;

            try {
                long ts = System.currentTimeMillis();
                mHandleLock.wait(timeout);
                if (System.currentTimeMillis() - ts >= timeout) {
                    return false;
                }

                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public void handle(KonnectRSPCommand cmd) {
        byte commandID = cmd.getCommandID();
        byte ackType = cmd.getAckType();

        waitCallbackPosted(10); // to ensure mPendingCommand is up to date
        // Drops responses to any other command, including late replies to a step whose timeout has
        // already moved on.
        if (commandID != mPendingCommand) {
            // stale response
            return;
        }

        if (commandID == KonnectRSPCommand.COMMAND_ENTER_UPG_MODE) {
            // The timeout is removed first so it cannot also post a retry. ACK moves on to
            // UPDATE_BEGIN; any other ack retries unlock through UPDATE_REQUEST until retries run
            // out.
            mStateHandler.removeCallbacks(mUnlockTimeoutCallback, null);
            if (ackType == KonnectRSPCommand.COMMAND_TYPE_ACK) { // success
                mRetryCount = 0;
                mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_BEGIN).sendToTarget();
            } else if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_REQUEST).sendToTarget();
            } else {
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "Unlock response error").sendToTarget();
            }
        } else if (commandID == KonnectRSPCommand.COMMAND_TRANSMIT_DATA_MCU
                || commandID == KonnectRSPCommand.COMMAND_TRANSMIT_DATA_DSP) {
            // ACK starts chunk streaming; any other ack re-sends the transmit command through
            // UPDATE_BEGIN.
            mStateHandler.removeCallbacks(mStartTimeoutCallback, null);
            if (ackType == KonnectRSPCommand.COMMAND_TYPE_ACK) { // success
                mRetryCount = 0;
                mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_STREAM).sendToTarget();
            } else if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_BEGIN).sendToTarget();
            } else {
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "Start response error").sendToTarget();
            }
        } else if (commandID == KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_MCU
                || commandID == KonnectRSPCommand.COMMAND_RETRANSMIT_DATA_DSP) {
            mStateHandler.removeCallbacks(mSupplementTimeoutCallback, null);
            // Three outcomes: ACK means nothing is left to resend and moves on to verify; NACK
            // carries big-endian int chunk indices for reStream(); any other ack retries the
            // retransmit command.
            if (ackType == KonnectRSPCommand.COMMAND_TYPE_ACK) { // no more supplement, update done
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_VERIFY).sendToTarget();
            } else if (ackType == KonnectRSPCommand.COMMAND_TYPE_NACK) { // more supplements
                mRetryCount = 0;
                // Stored before UPDATE_RESTREAM is posted, so reStream() reads this round's list,
                // starting from the index reset in supplement().
                mReStreamIndices = cmd.getPayloadInts(ByteOrder.BIG_ENDIAN);
                mStateHandler.obtainMessage(FirmwareUpdater.UPDATE_RESTREAM).sendToTarget();
            } else if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_SUPPLEMENT).sendToTarget();
            } else {
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "Supplement response error").sendToTarget();
            }
        } else if (commandID == KonnectRSPCommand.COMMAND_VERIFY_IMAGE) {
            mStateHandler.removeCallbacks(mVerifyTimeoutCallback, null);
            if (ackType == KonnectRSPCommand.COMMAND_TYPE_ACK) { // verify success
                mRetryCount = 0;
                // Success is reported as arg1 = 1; failures elsewhere use -1 with a message.
                mStateHandler.obtainMessage(UPDATE_FINISHED, 1, 0).sendToTarget();
            } else if (mRetryCount < TRY_COUNT_TOTAL) {
                mRetryCount++;
                mStateHandler.obtainMessage(UPDATE_VERIFY).sendToTarget();
            } else {
                mRetryCount = 0;
                mStateHandler.obtainMessage(UPDATE_FINISHED, -1, 0, "Verify response error").sendToTarget();
            }
        }
    }
}
