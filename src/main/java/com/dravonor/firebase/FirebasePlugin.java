/*
 * Registers a Cordova plugin whose execute returns false for every action, so Cordova treats each
 * call as an unknown action.
 */
package com.dravonor.firebase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class FirebasePlugin extends CordovaPlugin {
    private final String LOG_TAG = this.getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        return false;
    }
}
