package com.cisco.connect.cloud;

import static org.junit.Assert.assertEquals;

import com.dravonor.cutout.CutoutPlugin;
import com.dravonor.firebase.FirebasePlugin;
import com.dravonor.jnap.Http;
import com.dravonor.networkmanager.NetworkManagerPlugin;
import com.dravonor.securestore.SecureStorePlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The start: MainActivity comes up, loads its page, and Cordova creates each registered plugin. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndCreatesEachPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("https://localhost/index.html", appView.getUrl());
        PluginManager plugins = appView.getPluginManager();
        assertEquals(Http.class, plugins.getPlugin("Http").getClass());
        assertEquals(NetworkManagerPlugin.class, plugins.getPlugin("NetworkManager").getClass());
        assertEquals(SecureStorePlugin.class, plugins.getPlugin("SecureStore").getClass());
        assertEquals(CutoutPlugin.class, plugins.getPlugin("Cutout").getClass());
        assertEquals(FirebasePlugin.class, plugins.getPlugin("Firebase").getClass());
    }
}
