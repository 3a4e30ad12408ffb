/*
 * Keeps the running Application in a static field set in onCreate, so get() returns null before
 * then. It also reads the charging state and battery level, in percent, from the system
 * BatteryManager.
 */
package com.selnevo.konnect.upgradetool;

import android.app.Application;
import android.os.BatteryManager;

public class AppContext extends Application {
    private static AppContext sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static AppContext get() {
        return sInstance;
    }

    public boolean isCharging() {
        return ((BatteryManager) getSystemService(BATTERY_SERVICE)).isCharging();
    }

    public int getBatteryPercentage() {
        return ((BatteryManager) getSystemService(BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
