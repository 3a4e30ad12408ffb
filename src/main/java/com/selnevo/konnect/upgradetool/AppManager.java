/*
 * A process-wide singleton list of open activities; exitApp finishes every listed activity and
 * then empties the list.
 */
package com.selnevo.konnect.upgradetool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's open activities, so that they can be closed together.
 */
public class AppManager {
    private static final AppManager sInstance = new AppManager();
    private final List<Activity> mActivities = new ArrayList<>();

    public static AppManager getInstance() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        // Duplicates are skipped, so exitApp finishes each activity once.
        if (!mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    public void finishActivity(Activity activity) {
        mActivities.remove(activity);
        activity.finish();
    }

    public void exitApp() {
        // Iterates over a copy, so the list may change during the loop without a
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
