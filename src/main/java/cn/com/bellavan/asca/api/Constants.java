package cn.com.bellavan.asca.api;

import android.os.Environment;

import java.io.File;

import okhttp3.MediaType;

/**
 * Settings shared by the network calls and the file code.
 */
public class Constants {
    /**
     * Base URL of the RA/CA server. It points at this machine, where the server replacement in
     * stubs/ listens; tests that start the replacement on another port set it before the first
     * call to RetrofitHelper.
     */
    public static String BASE_URL = "http://localhost:8090/";

    /**
     * Every request body is JSON text.
     */
    public static final MediaType POST_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The app's folder on external storage, ending in a separator.
     */
    public static final String DIR_ROOT = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "gfa" + File.separator;
}
