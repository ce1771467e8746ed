/*
 * Checks when the engine is created, and that lifecycle, focus and back-key events reach it in
 * order, by reading the engine's call log.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    @Config(qualifiers = "land")
    public void startsAtOnceInLandscape() throws IOException {
        DGKitActivity game = Launcher.join(null).create().get();

        // Every argument of the creation call is fixed here: the assets, the files and cache
        // folders, then the numbers the activity passes.
        assertEquals("NativeCreateApp(assets, " + game.getFilesDir() + ", " + game.getCacheDir() + ", 160.0, 35, 44100, 512)\n",
                Launcher.engineLog(game));
    }

    @Test
    @Config(qualifiers = "port")
    public void startedInPortraitStartsOnTheFirstFocusInLandscape() throws IOException {
        ActivityController<DGKitActivity> controller = Launcher.join(null).setup().windowFocusChanged(true);
        // Started in portrait, nothing reaches the engine, not even with focus.
        assertEquals("", Launcher.engineLog(controller.get()));

        RuntimeEnvironment.setQualifiers("+land");
        // After the turn to landscape, focus is lost and gained again; the engine is then created
        // and given focus, in that order.
        controller.configurationChange().windowFocusChanged(false).windowFocusChanged(true);
        assertTrue(Launcher.engineLog(controller.get()).startsWith("NativeCreateApp("));
        assertTrue(Launcher.engineLog(controller.get()).endsWith(")\nNativeOnFocus(true)\n"));
    }

    @Test
    @Config(qualifiers = "land")
    public void lifecycleFocusAndBackKeyReachTheEngine() throws IOException {
        ActivityController<DGKitActivity> controller = Launcher.join(null).setup().windowFocusChanged(true);
        DGKitActivity game = controller.get();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.windowFocusChanged(false).pause().stop().destroy();

        // The back key reaches the engine once for its down-and-up pair, and the lifecycle calls
        // arrive in the order Android makes them.
        assertTrue(Launcher.engineLog(game).endsWith(")\nNativeOnStart()\nNativeOnResume()\nNativeOnFocus(true)\nNativeOnBackPressed()\n"
                + "NativeOnFocus(false)\nNativeOnPause()\nNativeOnStop()\nNativeOnDestroy()\n"));
        // The activity is its own service connection and unbinds it when destroyed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(game));
    }
}
