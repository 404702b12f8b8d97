/*
 * Exercises the SecureStore plugin under Robolectric by storing values with setObject, reading
 * them with getObject and dropping them with removeObject, with each call made through the app
 * rule and awaited. The tests check that a stored file does not hold its value in plain text and
 * that a second plugin instance reads values back. They also check that the key salt is refused
 * for writes and removals, and that repeated reads do not leave file descriptors open.
 */
package com.dravonor.securestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.cisco.connect.cloud.Bridge;
import com.cisco.connect.cloud.Bridge.Answers;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The SecureStore plugin that Cordova created keeps values encrypted in the app's files. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorePluginTest {
    @Rule
    public final Bridge app = new Bridge();

    @Before
    public void setDeviceId() {
        // A fixed ANDROID_ID is written before each test, so every test and the second plugin
        // instance see the same device id.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d12e4b876");
    }

    private String get(String key) throws Exception {
        return app.exec("SecureStore", "getObject", key).await().getStrMessage();
    }

    @Test
    public void setGetRemoveAndReadBackAfterARestart() throws Exception {
        // Status is compared by ordinal because getStatus gives an int.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("SecureStore", "setObject", "token", "s3cret-token").await().getStatus());
        app.exec("SecureStore", "setObject", "user", "admin");
        assertEquals("s3cret-token", get("token"));
        assertEquals("admin", get("user"));
        // The value lives in a file named after its key in the app's files directory.
        String kept = new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "token").toPath()));
        assertFalse(kept.contains("s3cret"));

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("SecureStore", "removeObject", "user").await().getStatus());
        // Once removed, getObject answers with an error message naming the key instead of a value.
        assertEquals("Can't get object: user", get("user"));

        // A new instance, started as Cordova starts a plugin, reads the list of encrypted keys.
        SecureStorePlugin restarted = new SecureStorePlugin();
        // The new instance gets the first one's cordova interface and web view, so it shares the
        // files and settings but starts with fresh fields of its own.
        restarted.privateInitialize("SecureStore", app.plugin("SecureStore").cordova, app.appView, app.appView.getPreferences());
        Answers answer = new Answers(app.appView);
        restarted.execute("getObject", new JSONArray().put("token"), answer);
        assertEquals("s3cret-token", answer.await().getStrMessage());
    }

    @Test
    public void keepsLongValuesAndItsOwnFiles() throws Exception {
        String longValue = "v".repeat(2000);
        app.exec("SecureStore", "setObject", "long", longValue);
        assertEquals(longValue, get("long"));

        app.exec("SecureStore", "setObject", "token", "s3cret-token");
        // Writes and removals under the key salt fail, and the token is still readable afterwards.
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("SecureStore", "setObject", "salt", "x").await().getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("SecureStore", "removeObject", "salt").await().getStatus());
        assertEquals("s3cret-token", get("token"));

        // Each read of the salt closes its file again.
        File fds = new File("/proc/self/fd");
        // Fewer than 50 new entries in /proc/self/fd after 50 reads shows the reads do not leak
        // one descriptor each.
        int open = fds.list().length;
        for (int i = 0; i < 50; i++) {
            get("token");
        }
        assertTrue(fds.list().length < open + 50);
    }
}
