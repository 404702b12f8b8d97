package com.dravonor.cutout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsState;

import com.cisco.connect.cloud.Bridge;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.Consumer;

/** The Cutout plugin that Cordova created, on the started, visible activity. */
@RunWith(RobolectricTestRunner.class)
public class CutoutPluginTest {
    @Rule
    public final Bridge app = new Bridge();

    /**
     * Changes the insets that the system gives the window, as a device does. Robolectric's window
     * manager reports neither system bars nor the display's cutout, so the test sets them.
     */
    private void systemInsets(Consumer<InsetsState> change) {
        Object viewRoot = app.activity.getWindow().getDecorView().getViewRootImpl();
        Object controller = ReflectionHelpers.callInstanceMethod(viewRoot, "getInsetsController");
        InsetsState state = new InsetsState(ReflectionHelpers.callInstanceMethod(controller, "getState"), true);
        change.accept(state);
        ReflectionHelpers.callInstanceMethod(controller, "onStateChanged", ClassParameter.from(InsetsState.class, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cutoutInfoGivesTheSafeOrStableInsetsInDp() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDensity(3.0f);
        // A 72 px status bar, no cutout: the stable insets.
        systemInsets(state -> state.sourceAt(0).setFrame(0, 0, 320, 72));
        assertEquals("false", app.exec("Cutout", "hasCutout").await().getMessage());
        JSONObject info = new JSONObject(app.exec("Cutout", "getCutoutInfo").await().getMessage());
        assertEquals(false, info.getBoolean("hasCutout"));
        assertEquals(24.0, info.getDouble("top"), 0.001);
        assertEquals(0.0, info.getDouble("bottom"), 0.001);

        // A cutout whose safe inset is 96 px at the top.
        systemInsets(state -> state.setDisplayCutout(
                new DisplayCutout(Insets.of(0, 96, 0, 0), null, new Rect(100, 0, 220, 96), null, null)));
        assertEquals("true", app.exec("Cutout", "hasCutout").await().getMessage());
        info = new JSONObject(app.exec("Cutout", "getCutoutInfo").await().getMessage());
        assertEquals(true, info.getBoolean("hasCutout"));
        assertEquals(32.0, info.getDouble("top"), 0.001);
        assertEquals(0.0, info.getDouble("left"), 0.001);
    }
}
