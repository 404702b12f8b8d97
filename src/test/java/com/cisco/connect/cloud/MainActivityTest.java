/*
 * Checks that starting MainActivity through the Bridge rule loads the local start page and that
 * Cordova maps each expected service name to its plugin class. The rule builds and resumes the
 * activity before the test and tears it down after, so the test reads the web view and plugin
 * manager directly.
 */
package com.cisco.connect.cloud;

import static org.junit.Assert.assertEquals;

import com.dravonor.cutout.CutoutPlugin;
import com.dravonor.firebase.FirebasePlugin;
import com.dravonor.jnap.Http;
import com.dravonor.networkmanager.NetworkManagerPlugin;
import com.dravonor.securestore.SecureStorePlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity comes up, loads its page, and Cordova creates each registered plugin. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Bridge app = new Bridge();

    @Test
    public void startsAndCreatesEachPlugin() {
        assertEquals("https://localhost/index.html", app.appView.getUrl());
        // Comparing exact classes rather than using instanceof fails if a subclass or another
        // plugin is registered under the name.
        assertEquals(Http.class, app.plugin("Http").getClass());
        assertEquals(NetworkManagerPlugin.class, app.plugin("NetworkManager").getClass());
        assertEquals(SecureStorePlugin.class, app.plugin("SecureStore").getClass());
        assertEquals(CutoutPlugin.class, app.plugin("Cutout").getClass());
        assertEquals(FirebasePlugin.class, app.plugin("Firebase").getClass());
    }
}
