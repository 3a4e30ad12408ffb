/*
 * Receives data with an error code, discovery results and connection changes.
 */
package com.mivebex.konnectlibrary.callback;

public interface KonnectListener {

    void onDataReceived(int errorCode, byte[] data);

    void onServiceDiscovered(boolean found);

    void onConnectionChanged();
}
