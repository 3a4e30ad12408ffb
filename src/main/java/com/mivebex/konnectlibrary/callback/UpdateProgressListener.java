/*
 * Receives progress as a single int through one callback method.
 */
package com.mivebex.konnectlibrary.callback;

public interface UpdateProgressListener {
    void onProgress(int progress);
}
