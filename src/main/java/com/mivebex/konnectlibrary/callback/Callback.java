/*
 * Declares two error reports, one with a string code and one with an integer code.
 */
package com.mivebex.konnectlibrary.callback;

public interface Callback {
    void onException(String error_code, String message);

    void onException(int exceptionCode, String cause);
}
