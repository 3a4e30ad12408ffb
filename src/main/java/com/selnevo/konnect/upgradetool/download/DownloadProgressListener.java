/*
 * Callback that reports bytes read, total length, and completion.
 */
package com.selnevo.konnect.upgradetool.download;

/**
 * Download progress listener 
 */
public interface DownloadProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done);
}
