/*
 * Sets up, for every test class, what Android would give the game before and while it runs: the
 * engine library in the app's lib folder, an optional billing binder, the activity's controller, a
 * created and sized surface, and a reader for the engine's call log. Tests call join first and
 * then drive the controller. They call showSurface only after the activity has made its view.
 */
package com.zalmevan.dgkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.vending.billing.InAppBillingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric is Android here, and this class does Android's part for the game
 * and no more. Run it with: mvn -q test -Dtest=Launcher
 * The engine stand-in prints each call that reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Launcher {
    /**
     * Installs the built engine where Android's installer puts it, binds the store's billing
     * service as the Play Store would (with none, Android connects a null binder) and builds
     * the game's activity.
     */
    public static ActivityController<DGKitActivity> join(InAppBillingService store) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        // A link, not a copy: the JVM keeps the one library that the first start loaded, and a
        // second copy would split the engine's state.
        File lib = new File(application.getApplicationInfo().dataDir, "lib/libDGKit.so");
        // Android's installer would have made the lib folder; mkdirs makes it here and does
        // nothing if it already exists.
        lib.getParentFile().mkdirs();
        // The target resolves against the working directory, so the build's target/libDGKit.so
        // must exist first; createSymbolicLink fails if anything already sits at the link's path.
        Files.createSymbolicLink(lib.toPath(), new File("target/libDGKit.so").getAbsoluteFile().toPath());
        if (store != null) {
            // With a store, a bindService to the Play Store's billing component is answered with
            // that object as the binder.
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        }
        // Only builds the controller: callers choose how far to drive the lifecycle, such as
        // create() alone or setup().
        return Robolectric.buildActivity(DGKitActivity.class);
    }

    /** Android's calls when the game's surface is created and sized. */
    public static SurfaceHolder showSurface(DGKitActivity activity, int width, int height) {
        // Robolectric's holder has no surface: this one holds one, as Android's does.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        SurfaceView view = activity.findViewById(1);
        // Each callback registered on the view's own holder is told of creation and then of the
        // size, and gets the holder that has a surface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return holder;
    }

    /** What reached the engine since it was created, one call a line. */
    public static String engineLog(DGKitActivity activity) throws IOException {
        File log = new File(activity.getFilesDir(), "dgkit.log");
        // Empty when no log file has been written yet.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void start() throws IOException {
        ActivityController<DGKitActivity> game = join(new InAppBillingService(RuntimeEnvironment.getApplication()));
        // Runs one whole life of the game: focus, a back press, then pause before the surface goes
        // away, and finally stop and destroy.
        game.create().start().resume().visible().windowFocusChanged(true);
        SurfaceHolder holder = showSurface(game.get(), 1920, 1080);
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        game.pause();
        game.get().surfaceDestroyed(holder);
        // The surface made in showSurface is released once the activity no longer holds it.
        holder.getSurface().release();
        game.stop().destroy();
    }
}
