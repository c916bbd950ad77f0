package cn.com.bellavan.asca.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission check.
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * True when every permission is granted. Otherwise, when the context is an activity, asks for
     * the missing ones with requestCode (the answer arrives in its onRequestPermissionsResult) and
     * returns false.
     */
    public static boolean checkPermissionFirst(Context context, int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    missing.toArray(new String[0]), requestCode);
        }
        return false;
    }
}
