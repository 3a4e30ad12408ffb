/*
 * Base activity that registers itself with AppManager when created, so exitApp can finish it. It
 * gives DoubleClickExitHelper first refusal on every key press.
 */
package com.selnevo.konnect.upgradetool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.selnevo.konnect.upgradetool.util.DoubleClickExitHelper;

/**
 * A screen that the app's exit reaches, and that exits the app on Back pressed twice.
 */
public class DoubleExitActivity extends AppCompatActivity {
    private DoubleClickExitHelper mDoubleClickExitHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        mDoubleClickExitHelper = new DoubleClickExitHelper(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the helper consumes the key, super is skipped; any other key gets the default
        // handling.
        return mDoubleClickExitHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
