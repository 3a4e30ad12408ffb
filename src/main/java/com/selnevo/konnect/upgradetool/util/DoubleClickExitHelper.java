/*
 * Handles press-back-twice-to-exit. The first Back press shows a hint Toast and opens a 2000 ms
 * window on a main-thread Handler, and a second press inside that window exits the app through
 * AppManager. mOnKeyBacking carries the state between presses, and mBackTimeRunnable closes the
 * window by resetting it and hiding the hint.
 */
package com.selnevo.konnect.upgradetool.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.selnevo.konnect.upgradetool.AppManager;
import com.selnevo.konnect.upgradetool.R;

public class DoubleClickExitHelper {
    private final Activity mActivity;
    private Toast    mBackToast;
    // Back键是否被按下
    private boolean  mOnKeyBacking;

    private Handler mHandler;
    /**
     * 构造方法
     *
     * @param activity Activity
     */
    public DoubleClickExitHelper(Activity activity) {
        this.mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 处理按下Back键的逻辑
     *
     * @param keyCode 被按下的键的值
     * @param event KeyEvent
     * @return 如果处理了按下Back键的逻辑就返回true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Non-Back keys return false so the Activity handles them itself; every Back press returns
        // true.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;

        if (mOnKeyBacking) {
            mHandler.removeCallbacks(mBackTimeRunnable);
            if (mBackToast != null) {
                mBackToast.cancel();
            }
            AppManager.getInstance().exitApp();
        } else {
            mOnKeyBacking = true;
            if (mBackToast == null) {
                // The Toast is created once and reused, so repeated first presses re-show the same
                // instance.
                mBackToast = Toast.makeText(mActivity, R.string.tip_double_click_exit, Toast.LENGTH_SHORT);
            }
            mBackToast.show(); // 显示Toast
            mHandler.postDelayed(mBackTimeRunnable, 2000);
        }

        return true;  // Activity消费Back按键.
    }

    private Runnable mBackTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mOnKeyBacking = false;
            if (mBackToast != null) {
                mBackToast.cancel();
            }
        }
    };
}
