// Stand-in for the face verification SDK (not the real SDK): it lets the app's code run where the
// SDK is not available.
package com.alipay.face.api;

/**
 * Result of a verification: code 1000 means passed; 1001 system error, 1003 interrupted,
 * 2002 network error, 2003 device time wrong, 2006 verification failed.
 */
public class ZIMResponse {
    public int code;
    public String reason;

    public ZIMResponse(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
