package com.renviro.pepito.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions and runs an action on the answer. Activities forward their
 * onRequestPermissionsResult to {@link #onRequestPermissionsResult}.
 */
public class Permissions {

    private static final Map<Integer, PermissionsBuilder> OUTSTANDING = new HashMap<>();

    private static int lastRequestCode = 0;

    public static PermissionsBuilder with(Activity activity) {
        return new PermissionsBuilder(activity);
    }

    /**
     * Runs the granted action when every permission was granted, else the denied action. Codes
     * this class did not issue are ignored.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionsBuilder request;
        synchronized (OUTSTANDING) {
            request = OUTSTANDING.remove(requestCode);
        }
        if (request == null) return;

        // An empty result means the request was cancelled.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
        }

        Runnable action = allGranted ? request.allGranted : request.anyDenied;
        if (action != null) action.run();
    }

    /**
     * Request codes cycle through 1..65535, the lower 16 bits FragmentActivity allows.
     */
    private static int nextRequestCode() {
        lastRequestCode = lastRequestCode % 0xffff + 1;
        return lastRequestCode;
    }

    public static class PermissionsBuilder {

        private final Activity activity;
        private String[] permissions = new String[0];
        private boolean ifNecessary;
        private Runnable allGranted;
        private Runnable anyDenied;

        private PermissionsBuilder(Activity activity) {
            this.activity = activity;
        }

        public PermissionsBuilder request(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Asks only for the permissions not granted yet.
         */
        public PermissionsBuilder ifNecessary() {
            this.ifNecessary = true;
            return this;
        }

        public PermissionsBuilder onAllGranted(Runnable allGranted) {
            this.allGranted = allGranted;
            return this;
        }

        public PermissionsBuilder onAnyDenied(Runnable anyDenied) {
            this.anyDenied = anyDenied;
            return this;
        }

        /**
         * Runs the granted action at once when everything is already granted, else asks the
         * user.
         */
        public void execute() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }

            if (missing.isEmpty()) {
                if (allGranted != null) allGranted.run();
                return;
            }

            int requestCode;
            synchronized (OUTSTANDING) {
                requestCode = nextRequestCode();
                OUTSTANDING.put(requestCode, this);
            }
            String[] toRequest = ifNecessary ? missing.toArray(new String[0]) : permissions;
            ActivityCompat.requestPermissions(activity, toRequest, requestCode);
        }
    }
}
