/*
 * Checks the calls between the engine and DGKitActivity under Robolectric in landscape. Each test
 * gets a fresh activity from Launcher with no billing service. It then checks either the engine's
 * call log, which Launcher reads from the files folder, or the Android side effect through
 * Robolectric's shadows. Calls that post work to the main thread are followed by an idle of the
 * main looper before the check.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the engine asks of the activity: the surface, a web page, the banner, other games and local notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EngineCallsTest {
    private DGKitActivity game;

    @Before
    public void startGame() throws IOException {
        // setup drives create, start, resume and visible, so the engine already exists when each
        // test begins.
        game = Launcher.join(null).setup().get();
    }

    private void runMainLooper() {
        // Runs every task already posted to the main looper, so work that the activity queued has
        // happened before an assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSurfaceReachesTheEngineAtItsResolution() throws IOException {
        SurfaceHolder holder = Launcher.showSurface(game, 1920, 1080);
        String log = Launcher.engineLog(game);
        // Shown at 1920x1080, the surface is passed on, and the engine is then asked for its own
        // width and height, which its log records as 1280 and 720.
        assertTrue(log.endsWith("NativeSetSurface(surface)\nNativeGetAppResolutionW() = 1280\nNativeGetAppResolutionH() = 720\n"));
        game.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        // A size change to exactly the engine's resolution adds nothing to the log.
        assertEquals(log, Launcher.engineLog(game));

        game.surfaceDestroyed(holder);
        holder.getSurface().release();
        // Once the surface is destroyed, the engine is handed null in its place.
        log += "NativeSetSurface(null)\n";
        assertEquals(log, Launcher.engineLog(game));

        game.setResolution(800, 600);
        runMainLooper();
        game.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 600);
        // After setResolution(800, 600), a change to that size again adds no call.
        assertEquals(log, Launcher.engineLog(game));

        View view = game.findViewById(1);
        game.disableScreenSaver(true);
        runMainLooper();
        // disableScreenSaver(true) sets keep-screen-on on the view with id 1; false clears it.
        assertTrue(view.getKeepScreenOn());
        game.disableScreenSaver(false);
        runMainLooper();
        assertFalse(view.getKeepScreenOn());
    }

    @Test
    public void openUrlOpensTheWebPage() {
        game.openUrl("https://example.com/help");

        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());
    }

    @Test
    public void theBannerCallsReachTheLayout() {
        game.requestBanner(0, "banner");
        game.setBannerPos(10, 20, true);
        // This test has no assertion: it passes when the calls, and the work they post to the main
        // looper, run without throwing.
        runMainLooper();
    }

    @Test
    public void anotherGameOfTheMakerIsFoundWhenInstalled() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.zalmevan.othergame";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(game.getPackageManager()).installPackage(other);

        // The test installs com.zalmevan.othergame, so a bare game name is matched against a
        // package under that prefix.
        assertTrue(game.HasGameInstalled("othergame"));
        assertFalse(game.HasGameInstalled("thirdgame"));
    }

    @Test
    public void aLocalNotificationIsShownWhenItsAlarmFires() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        game.LocalNotification_Set(30, "The harvest is in");

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay is in minutes: 30 gives a trigger 30 * 60 * 1000 = 1,800,000 ms after a moment
        // taken between just before and just after the call.
        assertTrue(alarm.triggerAtTime >= now + 30 * 60 * 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30 * 60 * 1000);
        alarms.fireAlarm(alarm);
        runMainLooper();

        Notification shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Island Game", shadowOf(shown).getContentTitle());
        assertEquals("The harvest is in", shadowOf(shown).getContentText());

        game.LocalNotification_Set(60, "The ships are back");
        game.LocalNotification_DeleteAll();
        // DeleteAll cancels every scheduled alarm, including the one just set.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
