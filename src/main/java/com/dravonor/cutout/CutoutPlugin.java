/*
 * Cordova plugin that tells JavaScript whether the current activity's window has a display cutout
 * and what its insets are. execute dispatches "hasCutout" to a boolean result and "getCutoutInfo"
 * to a JSON object holding top, bottom, left and right insets in dp. Both actions read the root
 * window insets of the activity's decor view. With a cutout, the insets come from the cutout's
 * safe insets; without one, they come from the window's stable insets.
 */
package com.dravonor.cutout;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CutoutPlugin extends CordovaPlugin {

    private final String LOG_TAG = "DravonorCutoutPlugin";

    /**
     * Returns true only when the root window insets report a DisplayCutout object.
     */
    private boolean hasCutout() {
        WindowInsets windowInsets = cordova.getActivity()
                .getWindow()
                .getDecorView()
                .getRootWindowInsets();

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();

        return displayCutout != null;
    }

    /**
     * Uses densityDpi over the 160 dpi baseline and rounds to the nearest whole pixel.
     */
    private int convertDpToPixel(float dp) {
        Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dpi = metrics.densityDpi;
        // DENSITY_DEFAULT (160 dpi) is the baseline density: 10 dp at 480 dpi gives 30 px.
        return Math.round(dp * (dpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    private JSONObject getCutoutInfo() {
        JSONObject object = new JSONObject();
        Activity activity = cordova.getActivity();

        WindowInsets rootWindowInsets = activity.getWindow()
                .getDecorView()
                .getRootWindowInsets();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // density is pixels per dp, so dividing a pixel inset by it gives dp: a 96 px inset at
        // density 3.0 becomes 32.0.
        float density = metrics.density;

        // Reads the root insets again rather than reusing rootWindowInsets. Its result decides
        // which inset source fills the four keys.
        boolean hasCutout = this.hasCutout();

        try {
            object.put("hasCutout", hasCutout);
            if (hasCutout) {
                DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                object.put("top", displayCutout.getSafeInsetTop() / density);
                object.put("bottom", displayCutout.getSafeInsetBottom() / density);
                object.put("left", displayCutout.getSafeInsetLeft() / density);
                object.put("right", displayCutout.getSafeInsetRight() / density);
            } else {
                object.put("top", rootWindowInsets.getStableInsetTop() / density);
                object.put("bottom", rootWindowInsets.getStableInsetBottom() / density);
                object.put("left", rootWindowInsets.getStableInsetLeft() / density);
                object.put("right", rootWindowInsets.getStableInsetRight() / density);
            }
        } catch (JSONException e) {
            // The object is still returned after this, holding whatever keys were put before the
            // failure.
            Log.i(LOG_TAG, "Error on getStatusBarInfo: " + e.toString());
        }

        return object;
    }


    /**
     * Returning false for any other action tells Cordova that the action is not handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        Log.i(LOG_TAG, "Action: " + action);

        if ("hasCutout".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasCutout()));
            return true;
        } else if ("getCutoutInfo".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, getCutoutInfo()));
            return true;
        }

        return false;
    }
}
