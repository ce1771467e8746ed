/*
 * Checks the game's news download against a local server that serves one folder. It covers the
 * status each download ends with, the text and image the game stores, and the next update date it
 * writes to androidnews.date in the cache folder. Each test starts the server and the game, runs
 * downloads and waits for the download thread. The proxy properties are JVM-wide, so they are
 * cleared after each test.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Set;

import news.NewsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NewsTest {
    /**
     * A folder of sample news, relative to the working directory: newsglobal.txt, newsglobal.gfx
     * and newsglobal_x2.gfx.
     */
    private static final Path SAMPLE = Paths.get("stubs/news");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private DGKitActivity game;

    /** Starts the news server on the folder and the game, pointed at the server through the JVM's proxy. */
    private void start(File news) throws IOException {
        server = NewsServer.start(news, 0);
        // Set before the game is built, so that its first request already goes to the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        game = Launcher.join(null).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Asks for the news and waits for the download thread, which sets the status before its last writes. */
    private int download(boolean force) throws InterruptedException {
        // A thread counts as the download thread when it is new since this snapshot and not a
        // daemon; daemon threads are skipped because they need never end.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        game.OnlineNews_DownloadNewNews(force);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread) && !thread.isDaemon()) {
                thread.join();
            }
        }
        // Read only after the join, so the status is final.
        return game.OnlineNews_GetDownloadStatus();
    }

    private String nextUpdateDate() throws IOException {
        return Files.readString(new File(game.getCacheDir(), "androidnews.date").toPath());
    }

    @Test
    public void aForcedDownloadGetsTheNewsWhichIsThenShown() throws Exception {
        start(SAMPLE.toFile());

        assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_GOT_NEWS, download(true));
        assertTrue(game.OnlineNews_HasNews());
        assertFalse(game.OnlineNews_HasBeenShown());
        assertEquals(-1, game.OnlineNews_GetHoursBetween());
        // The stored text is the server's text with each line feed turned into a carriage return.
        assertEquals(Files.readString(SAMPLE.resolve("newsglobal.txt")).replace('\n', '\r'),
                Files.readString(Paths.get(game.OnlineNews_GetTextPath())));
        assertArrayEquals(Files.readAllBytes(SAMPLE.resolve("newsglobal.gfx")),
                Files.readAllBytes(Paths.get(game.OnlineNews_GetImagePath())));

        game.OnlineNews_FlagAsShown();
        assertTrue(game.OnlineNews_HasBeenShown());
        // Right after FlagAsShown, 0 hours have passed since the last show.
        assertEquals(0, game.OnlineNews_GetHoursSinceLastShowDate());

        game.OnlineNews_ClearDownloadStatus();
        assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_IDLE, game.OnlineNews_GetDownloadStatus());
    }

    @Test
    public void anUnforcedDownloadWaitsForTheNextUpdateDateAndFindsNoNewsInTheSameVersion() throws Exception {
        start(SAMPLE.toFile());
        download(true);

        // Just after a download the next update date lies ahead, so an unforced download does not
        // start.
        assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_NOT_TIME, download(false));

        Files.writeString(new File(game.getCacheDir(), "androidnews.date").toPath(), LocalDate.now().minusDays(1).toString());
        // With the date set to yesterday the unforced download goes ahead, but the server still
        // has the same news, so nothing new is found.
        assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_NO_NEWS, download(false));
        // The digit at index 7 of the news text names a weekday for DayOfWeek.of, 1 being Monday;
        // the expected date is the first such day strictly after today, so digit 3 on a Wednesday
        // gives the Wednesday a week later.
        int weekDay = Files.readString(SAMPLE.resolve("newsglobal.txt")).charAt(7) - '0';
        assertEquals(LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.of(weekDay))).toString(), nextUpdateDate());
    }

    @Test
    public void withoutTheImageTheDownloadFailsAndIsTriedAgainTomorrow() throws Exception {
        // A folder with the text but no image, so the server answers 404 for the image.
        Files.copy(SAMPLE.resolve("newsglobal.txt"), folder.getRoot().toPath().resolve("newsglobal.txt"));
        start(folder.getRoot());

        assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_FAILED, download(false));
        assertFalse(game.OnlineNews_HasNews());
        assertEquals(LocalDate.now().plusDays(1).toString(), nextUpdateDate());
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void aHighDensityDisplayGetsTheDoubleSizeImage() throws Exception {
        start(SAMPLE.toFile());

        assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_GOT_NEWS, download(true));
        assertArrayEquals(Files.readAllBytes(SAMPLE.resolve("newsglobal_x2.gfx")),
                Files.readAllBytes(Paths.get(game.OnlineNews_GetImagePath())));
    }
}
