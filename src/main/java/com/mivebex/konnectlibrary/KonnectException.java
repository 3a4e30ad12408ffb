package com.mivebex.konnectlibrary;

/**
 * The error is tagged with one of the KERR_* codes.
 */
public class KonnectException extends Exception {
    /**
     * failed to connect device
     */
    public static final int KERR_CONNECT_FAILED = 201;
    /**
     * timeout of connecting device
     */
    public static final int KERR_CONNECT_TIMEOUT = 202;
    /**
     * failed to send command
     */
    public static final int KERR_SEND_FAILED = 301;
    /**
     * timeout of sending command
     */
    public static final int KERR_SEND_TIMEOUT = 302;
    /**
     * failed to receive a command response
     */
    public static final int KERR_RSP_TIMEOUT = 402;

    /**
     * The code stays 0 when the error is built without an error code.
     */
    private int code;

    public KonnectException() { }
    public KonnectException(String message) {
        super(message);
    }
    public KonnectException(int errCode, String message) {
        this(message);
        this.code = errCode;
    }

    public int getCode() {
        return code;
    }
}
