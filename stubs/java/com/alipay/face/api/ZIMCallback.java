// Stand-in for the face verification SDK (not the real SDK): it lets the app's code run where the
// SDK is not available.
package com.alipay.face.api;

/**
 * Receives the result of ZIMFacade.verify. Returns true when the response was handled.
 */
public interface ZIMCallback {
    boolean response(ZIMResponse response);
}
