/*
 * Combines connect, disconnect and progress callbacks with a message-only error.
 */
package com.mivebex.konnectlibrary.callback;

public interface KonnectStateTracker extends ConnectStateListener,
        UpdateProgressListener {
    public void onException(String errMsg);
}
