package com.mivebex.konnectlibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.mivebex.konnectlibrary.bean.Firmware;
import com.mivebex.konnectlibrary.bean.KonnectFirmware;
import com.mivebex.konnectlibrary.callback.ConnectStateListener;
import com.mivebex.konnectlibrary.callback.KonnectStateTracker;
import com.mivebex.konnectlibrary.callback.UpdateProgressListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that flashes the MCU image and then the DSP image, one at a time. It is driven by
 * messages on its own handler thread and forwards connection state and progress to registered
 * trackers.
 */
public class UpdateService extends Service implements UpdateProgressListener, ConnectStateListener {

    private static final String TAG = UpdateService.class.getSimpleName();

    public static final String ACTION_UPDATE = "com.mivebex.konnectlibrary.ACTION_FIRMWARE_UPDATE";

    private boolean mInProgress;

    private HandlerThread mHandlerThread;

    private KonnectManager mKonnectManager;
    private List<KonnectStateTracker> mStateTrackerList;
    private FirmwareUpdater mFirmwareUpdater;

    private Queue<Firmware> mUpdateQueue;
    private Handler mUpdateHandler;

    private int mProgressWeight;

    private final IBinder mBinder = new LocalBinder();

    @Override
	public void onCreate() {
		super.onCreate();

        // Copy-on-write, so trackers may register or unregister while callbacks iterate.
        mStateTrackerList = new CopyOnWriteArrayList<>();
        mHandlerThread = new HandlerThread("Thread_for_update_service");
        mHandlerThread.start();
        mUpdateHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void dispatchMessage(Message msg) {
                // Update state machine driven by the firmware updater
                switch(msg.what){
                    // Codes other than UPDATE_REQUEST and UPDATE_FINISHED are posted by
                    // FirmwareUpdater through the handler given in startNewFirmwareUpdate.
                    case FirmwareUpdater.UPDATE_BEGIN:
                        mFirmwareUpdater.start();
                        break;

                    case FirmwareUpdater.UPDATE_SUPPLEMENT:
                        mFirmwareUpdater.supplement();
                        break;

                    case FirmwareUpdater.UPDATE_STREAM:
                        mFirmwareUpdater.stream();
                        break;

                    case FirmwareUpdater.UPDATE_RESTREAM:
                        mFirmwareUpdater.reStream();
                        break;

                    case FirmwareUpdater.UPDATE_VERIFY:
                        mFirmwareUpdater.verify();
                        break;

                    case FirmwareUpdater.UPDATE_REQUEST:
                        // Set on the handler thread before the updater is unlocked.
                        mInProgress = true;
                        mFirmwareUpdater.unlock();
                        break;

                    case FirmwareUpdater.UPDATE_FINISHED:
                        // arg1 -1 means failure, with an optional detail string. Otherwise the
                        // next queued image starts, or 100% is reported when none is left.
                        // startNewFirmwareUpdate sets this back to true when another image follows.
                        mInProgress = false;
                        if(msg.arg1 == -1){
                            String detail = msg.obj == null ? "" : (String) msg.obj;
                            failUpdateFirmware(detail);
                        }else{
                            if(!startNewFirmwareUpdate()){
                                onProgress(100);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Still passes on to Handler, so posted Runnables and handleMessage run.
                super.dispatchMessage(msg);
            }
        };
        mKonnectManager = KonnectManager.getInstance(this);
        mKonnectManager.setConnectStateListener(this);
	}

    private void failUpdateFirmware(String detail) {
        for(KonnectStateTracker tracker : mStateTrackerList){
            tracker.onException(detail);
        }
        // Stops this update; the update thread stays, so a later request runs as usual.
        cancel();
    }

    public void cancel(){
        // Replies no longer reach the updater, and its pending steps and timeouts are dropped.
        mKonnectManager.enableFirmwareUpdate(false);
        mUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
        // Also releases the shared KonnectManager singleton.
        mHandlerThread.quit();
		mKonnectManager.release();
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void registerStateTracker(KonnectStateTracker stateTracker) {
		if (!mStateTrackerList.contains(stateTracker)) {
			mStateTrackerList.add(stateTracker);
			// A new tracker learns the current connection state at once.
			if(mKonnectManager.getConnectionStatus() == KonnectManager.STATE_CONNECTED){
				stateTracker.onConnected();
			}else{
				stateTracker.onDisconnected();
			}
		}
	}
	
	public void unregisterStateTracker(KonnectStateTracker stateTracker) {
        mStateTrackerList.remove(stateTracker);	
	}
	
	public String requestFirmwareVersion(int type) throws KonnectException {
        return mKonnectManager.getFirmwareVersion(type);
	}
	
	public boolean requestFirmwareUpdate(KonnectFirmware firmware) {
        // Returns false while an update runs. Returns true even when the firmware holds no image,
        // and then reports 100% at once.
        if(isInUpdateProgress()){
            Log.w(TAG,"Updating firmware, please wait!");
            return false;
        }

        mUpdateQueue = new LinkedList<>();

        int mcuLength = 0, dspLength = 0;
        Firmware mcuFirmware = firmware.getMcu();
        if (mcuFirmware != null) {
            mUpdateQueue.offer(mcuFirmware);
            mcuLength = mcuFirmware.getPayload().length;
        }

        Firmware dspFirmware = firmware.getDsp();
        if (dspFirmware != null) {
            mUpdateQueue.offer(dspFirmware);
            dspLength = dspFirmware.getPayload().length;
        }

        // A single image is reported unscaled, whatever an earlier update used.
        mProgressWeight = 0;
        if(mcuLength != 0 && dspLength != 0){
            // Integer ratio of DSP size to MCU size; for example, 10000 and 30000 bytes give 3. A
            // DSP image smaller than the MCU one gives 0, and progress is then reported unscaled.
            mProgressWeight = dspLength / mcuLength;
        }

        if(!startNewFirmwareUpdate()){
            onProgress(100);
        }

        return true;
	}

    private boolean startNewFirmwareUpdate(){
        Firmware firmware = mUpdateQueue.poll();
        if(firmware == null) {
            return false;
        }

        mFirmwareUpdater = new FirmwareUpdater(this, mKonnectManager, firmware);
        mFirmwareUpdater.setUpdateProgressListener(this);
        mFirmwareUpdater.setStateHandler(mUpdateHandler);
        // Busy from the moment the start is queued, so a second request is refused at once.
        mInProgress = true;
        mUpdateHandler.obtainMessage(FirmwareUpdater.UPDATE_REQUEST).sendToTarget();
        return true;
    }
	
	public synchronized boolean isInUpdateProgress() {
		return mInProgress;
	}

	@Override
	public void onProgress(int percent) {
        // Splits 100% into weight+1 parts, one of them for the MCU. With weight 3: MCU at 100
        // gives 25, DSP at 50 gives (100 + 50*3)/4 = 62, and DSP at 100 gives 100 for any weight.
        // The queue is empty only while the DSP image, the last one, runs.
        if(mProgressWeight != 0){
            if(mUpdateQueue.isEmpty()){
                percent = (100 + percent * mProgressWeight) / (mProgressWeight + 1);
            }else{
                percent = percent / (mProgressWeight + 1);
            }
        }
		for(KonnectStateTracker tracker : mStateTrackerList) {
			tracker.onProgress(percent);
		}
	}

	@Override
	public void onConnected() {
		for(KonnectStateTracker tracker : mStateTrackerList) {
			tracker.onConnected();
		}
	}

	@Override
	public void onDisconnected() {
		// Clears the busy flag so a new update can be requested after the link drops.
		mInProgress = false;
		for(KonnectStateTracker tracker : mStateTrackerList) {
			tracker.onDisconnected();
		}
	}
	
	public class LocalBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}
}
