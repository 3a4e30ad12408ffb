/*
 * Notified once a connection is made and again when it ends.
 */
package com.mivebex.konnectlibrary.callback;

public interface ConnectStateListener {
    void onConnected();

    void onDisconnected();
}
