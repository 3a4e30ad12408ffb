/*
 * OkHttp interceptor that wraps each successful response body. Every read from the wrapped body
 * reports the running byte count, the declared length and whether the end was reached. Progress is
 * driven by the consumer: the listener fires only while the caller reads the body, on the thread
 * doing the reading.
 */
package com.selnevo.konnect.upgradetool.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the bytes read of each successful response body, its length and its end to the
 * listener; any other response is handed on as it came.
 */
public class DownloadProgressInterceptor implements Interceptor {
    private final DownloadProgressListener mListener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        mListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Error responses pass unwrapped, so their bodies report no progress.
        if (!response.isSuccessful()) return response;
        return response.newBuilder().body(new ProgressResponseBody(response.body(), mListener)).build();
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        /**
         * Built once, so every source() call shares one counter and the total never restarts.
         */
        private final BufferedSource mSource;

        ProgressResponseBody(final ResponseBody body, final DownloadProgressListener listener) {
            mBody = body;
            mSource = Okio.buffer(new ForwardingSource(body.source()) {
                // Running total for this body only.
                private long mBytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A read of -1 marks the end; it adds nothing. For example, reads of 8192,
                    // 8192 and then -1 report 8192, 16384, and 16384 with done true.
                    mBytesRead += read == -1 ? 0 : read;
                    if (listener != null) {
                        // The length comes from the wrapped body and is -1 when the server gave
                        // none.
                        listener.onProgress(mBytesRead, body.contentLength(), read == -1);
                    }
                    return read;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            return mSource;
        }
    }
}
