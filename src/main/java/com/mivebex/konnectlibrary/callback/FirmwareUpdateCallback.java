/*
 * Single-method callback that is handed a KonnectRSPCommand to act on.
 */
package com.mivebex.konnectlibrary.callback;

import com.mivebex.konnectlibrary.bean.KonnectRSPCommand;

public interface FirmwareUpdateCallback {
    void handle(KonnectRSPCommand command);
}
