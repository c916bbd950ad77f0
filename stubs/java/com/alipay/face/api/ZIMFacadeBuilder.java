// Stand-in for the face verification SDK (not the real SDK): it lets the app's code run where the
// SDK is not available.
package com.alipay.face.api;

import android.content.Context;

/**
 * Creates the facade that runs a verification.
 */
public class ZIMFacadeBuilder {
    public static ZIMFacade create(Context context) {
        return new ZIMFacade(context);
    }
}
