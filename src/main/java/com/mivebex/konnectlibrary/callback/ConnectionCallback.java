/*
 * Base callback whose hooks are all empty; the integer onException converts its code with
 * String.valueOf and forwards it to the string overload.
 */
package com.mivebex.konnectlibrary.callback;

/**
 * @see Callback
 */
public abstract class ConnectionCallback implements Callback {

    public void connected() {

    }

    public void disconnected() {

    }

    @Override
    public void onException(int exceptionCode, String cause) {
        onException(String.valueOf(exceptionCode), cause);
    }

    public void connectException(Exception e) {

    }

    @Override
    public void onException(String error_code, String message) {

    }
}
