/*
 * Adapts the Smartisan push SDK to the AbstractPushManager interface. The constructor reads the
 * PUSH_APPID manifest meta-data into appId, and registerPush later hands that value to the SDK.
 * The static isSmartisanRom check requires both the Smartisan brand and a ROM version of at least
 * 7.2.0. The register, unregister and turn on/off calls each give the SDK a callback from this
 * package, and those callbacks write the shared token field that getToken returns.
 */
package com.igexin.assist.control.st;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.assist.control.AbstractPushManager;
import com.smartisan.sdk.PushManager;

import java.lang.reflect.Method;

public class SmartisanPushManager implements AbstractPushManager {
    private String appId = "";
    /**
     * Package-private so TokenRegisterCallback and UnregisterCallback can set and clear it. It
     * starts empty, so getToken returns "" before any registration result arrives.
     */
    String token = "";
    public static final String BRAND = "Smartisan".toLowerCase();
    public static final String PLUGIN_VERSION = "1.0.1";
    public static final String SDK_VERSION = "1.0.0";
    public static final String TAG = "Assist_ST";

    public SmartisanPushManager(Context context) {
        try {
            Log.d(TAG, "Smartisan plugin init, version = " + PLUGIN_VERSION + " Smartisian sdk version:" + SDK_VERSION);
            // metaData is filled only with GET_META_DATA. Any failure, including absent meta-data,
            // leaves appId empty.
            appId = (String) context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .get("PUSH_APPID");
        } catch (Throwable e) {
        }
    }

    @Override
    public void onConfigChanged(Context context, int value1, int value2) {
    }

    public static boolean isSmartisanRom(Context context) {
        try {
            // Both sides are lowercased, so the brand match ignores case. Any other brand returns
            // false before reflection is tried.
            if (!TextUtils.equals(BRAND, Build.BRAND.toLowerCase())) {
                return false;
            }

            // SystemProperties is a hidden platform class, so its get(key, default) is reached by
            // reflection. Any failure here is swallowed by the catch and ends in false.
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            method.setAccessible(true);

            // A missing property yields "unknown", which fails the numeric pattern in
            // compareVersion and gives -2, so the check returns false.
            String version = (String) method.invoke(null, "ro.smartisan.version", "unknown");
            Log.d(TAG, "smartisan version:" + version);
            // Accepts equal or newer versions: "7.2.0" gives 0 and "7.3" gives 1, both true, while
            // "7.1.9" gives -1.
            if (compareVersion(version, "7.2.0") >= 0) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    // Returns 1, 0 or -1 as the first version is newer, equal or older; -2 if either is not numeric.
    public static int compareVersion(String version, String otherVersion) {
        int result = 0;
        // Only the first version loses a suffix after a hyphen, so "7.2.0-beta" compares as
        // "7.2.0". The second version is only trimmed.
        String trim = version.split("-")[0].trim();
        String otherTrim = otherVersion.trim();
        // Both strings must be dot-separated digit groups. Anything else, such as "unknown", skips
        // the loop and returns -2.
        if (trim.matches("([0-9]+)?((\\.[0-9]+)*)?") && otherTrim.matches("([0-9]+)?((\\.[0-9]+)*)?")) {
            String[] parts = trim.split("\\.");
            String[] otherParts = otherTrim.split("\\.");
            int length = parts.length;
            int otherLength = otherParts.length;
            int maxLength = length > otherLength ? length : otherLength;
            // Parts are compared as integers, not as text, so "7.10" is newer than "7.9".
            for (int index = 0; index < maxLength; index++) {
                // Example: "7.2" against "7.2.0" matches at indexes 0 and 1, then reaches index 2
                // with only a zero left, so result stays 0 and the two are equal.
                if (index >= length || index >= otherLength) {
                    // the longer version wins only if one of its extra parts is non-zero
                    if (length > otherLength) {
                        for (; index < length; index++) {
                            if (Integer.parseInt(parts[index]) > 0) {
                                result = 1;
                            }
                        }
                    } else {
                        for (; index < otherLength; index++) {
                            if (Integer.parseInt(otherParts[index]) > 0) {
                                result = -1;
                            }
                        }
                    }
                    // The tail loops never break early, so this break is what ends the outer loop
                    // once the shorter version has run out.
                    break;
                }
                int value = Integer.parseInt(parts[index]);
                int otherValue = Integer.parseInt(otherParts[index]);
                if (value > otherValue) {
                    result = 1;
                    break;
                }
                if (value < otherValue) {
                    result = -1;
                    break;
                }
            }
            return result;
        }
        return -2;
    }

    @Override
    public void turnOnPush(Context context) {
        // A null context is ignored silently. The SDK reports the outcome only to TurnOnCallback,
        // which just logs it.
        if (context != null) {
            PushManager.a().e(context, new TurnOnCallback(this));
        }
    }

    @Override
    public void turnOffPush(Context context) {
        // A null context is ignored. TurnOffCallback only logs the outcome and leaves token as it
        // is.
        if (context != null) {
            PushManager.a().d(context, new TurnOffCallback(this));
        }
    }

    @Override
    public void unregisterPush(Context context) {
        // Unlike the turn calls there is no null check, so context must be non-null.
        // UnregisterCallback clears token once the SDK answers.
        PushManager.a().f(context.getApplicationContext(), new UnregisterCallback(this));
    }

    @Override
    public void registerPush(Context context) {
        // Sends the appId read at construction. The callback keeps the caller's context so it can
        // build the MessageBean that carries the new token.
        PushManager.a().c(context.getApplicationContext(), this.appId, null, null, new TokenRegisterCallback(this, context));
    }

    @Override
    public String getToken(Context context) {
        // Returns the cached value only. It is "ST_" plus the SDK token after a successful
        // registration, and empty before that or after unregistration.
        return token;
    }
}
