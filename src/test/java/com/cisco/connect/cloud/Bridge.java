package com.cisco.connect.cloud;

import static org.junit.Assert.assertTrue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does, makes the calls that Cordova's bridge makes for the page, and
 * closes the app after the test, so that its background work stops.
 */
public final class Bridge extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public CordovaWebView appView;

    @Override
    protected void before() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = ReflectionHelpers.getField(activity, "appView");
        // The reachability check of NetworkManager's roaming stays on this machine.
        appView.getPreferences().set("ReachabilityHost", "127.0.0.1");
    }

    @Override
    protected void after() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The plugin instance that Cordova created for the service. */
    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        return (T) appView.getPluginManager().getPlugin(service);
    }

    /** Calls execute as the bridge does and gives back what the plugin answers. */
    public Answers exec(String service, String action, Object... args) throws JSONException {
        Answers answers = new Answers(appView);
        plugin(service).execute(action, new JSONArray(args), answers);
        return answers;
    }

    /** Waits for the condition, running what the main looper has meanwhile. */
    public static void waitFor(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What a plugin answers to one call, in order. */
    public static class Answers extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Answers(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** Waits for the first answer and gives it back. */
        public PluginResult await() throws InterruptedException {
            waitFor(() -> !results.isEmpty(), 10);
            return results.get(0);
        }
    }
}
