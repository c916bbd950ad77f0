// Stand-in for the face verification SDK (not the real SDK): it lets the app's code run where the
// SDK is not available.
package com.alipay.face.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Face verification entry point. install() must run once in the app's process before verify();
 * getMetaInfos() gives the device description the server asks for with a certifyId. This stand-in
 * has no camera UI: verify() answers at once with 1000 for a usable certifyId, 2006 for an empty
 * one, and 1001 when the SDK was never installed for the app (its application context) verifying.
 */
public class ZIMFacade {
    /** The application the SDK was installed for: one per process, as for the real SDK. */
    private static volatile WeakReference<Context> sInstalledFor = new WeakReference<>(null);
    private final Context mContext;

    ZIMFacade(Context context) {
        mContext = context;
    }

    public static void install(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        sInstalledFor = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * A JSON text describing the device and app, e.g.
     * {"apdidToken":"…","appName":"pkg","appVersion":"1.0","deviceBrand":"google",
     * "deviceModel":"Pixel","deviceType":"android","osVersion":"15"}. apdidToken is a stable id
     * derived from the build fingerprint, device and package name.
     */
    public static String getMetaInfos(Context context) {
        String packageName = context.getPackageName();
        String appVersion = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) {
                appVersion = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
        String seed = Build.FINGERPRINT + "|" + Build.BRAND + "|" + Build.DEVICE + "|"
                + Build.MODEL + "|" + packageName;
        String apdid = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        JSONObject meta = new JSONObject();
        try {
            meta.put("apdidToken", apdid);
            meta.put("appName", packageName);
            meta.put("appVersion", appVersion);
            meta.put("deviceBrand", Build.BRAND);
            meta.put("deviceModel", Build.MODEL);
            meta.put("deviceType", "android");
            meta.put("osVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return meta.toString();
    }

    /**
     * Runs the verification for certifyId and reports the result to callback on the calling
     * thread. useMsgBox would show the SDK's own message box on failure; the stand-in has none.
     */
    public void verify(String certifyId, boolean useMsgBox, ZIMCallback callback) {
        ZIMResponse response;
        Context app = mContext == null ? null : mContext.getApplicationContext();
        if (app == null || app != sInstalledFor.get()) {
            response = new ZIMResponse(1001, "system error: SDK not installed");
        } else if (certifyId == null || certifyId.trim().isEmpty()) {
            response = new ZIMResponse(2006, "verification failed: empty certifyId");
        } else {
            response = new ZIMResponse(1000, "verification passed");
        }
        if (callback != null) {
            callback.response(response);
        }
    }
}
