/*
 * Serves four paths from a loopback HTTP server on a port the system picks: a 100000-byte audio
 * body, an HTML page, a 404, and a slow body sent in 1000-byte pieces. The tests then call
 * AudioCacheService against these paths and check its broadcasts, the cache directory, the
 * foreground state and the saved cache map file. setUp starts the server before the cache service,
 * so the URLs already carry the port. tearDown stops the services before the server. The tests
 * rely on helpers from AudioCacheServiceTest: X prefixes each action or extra name, last(action)
 * gives the latest broadcast for an action or null, and runUntil waits on a condition.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static cloud.lornevia.quranabdullahaljuhani.AudioCacheServiceTest.X;
import static cloud.lornevia.quranabdullahaljuhani.AudioCacheServiceTest.app;
import static cloud.lornevia.quranabdullahaljuhani.AudioCacheServiceTest.last;
import static cloud.lornevia.quranabdullahaljuhani.AudioCacheServiceTest.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Downloads from a loopback HTTP server, through AudioCacheService and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * setUp fills this with 7, so a written file of zeros of the same length would not compare
     * equal.
     */
    private final byte[] audio = new byte[100000];
    private HttpServer server;
    private AudioCacheService service;

    /**
     * Sends the status with the exact body length, so the client gets a fixed Content-Length.
     * Every body here has at least one byte, because a length of 0 would switch HttpServer to
     * chunked encoding. Closing the stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The port is only known after binding, because setUp binds to port 0.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws IOException {
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/001.mp3", exchange -> answer(exchange, 200, "audio/mpeg", audio));
        // The status is 200, yet the test expects ERROR, so the text/html type alone must make the
        // download fail.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", new byte[] {'<'}));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "audio/mpeg", new byte[] {0}));
        // 100 writes of 1000 bytes with 100 ms between them take about 10 s, which leaves time to
        // cancel mid-transfer. Write errors are swallowed because the cancelled client closes the
        // connection.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < audio.length; i += 1000) {
                    out.write(audio, i, 1000);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        // The default executor runs handlers one at a time on the dispatcher thread, so a slow
        // answer would hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        service = AudioCacheServiceTest.startCacheService();
        // The 10 matches the value given to AudioCacheMap.load in the test that reads the saved
        // map.
        AudioCacheServiceTest.useMap(service, 10);
    }

    @After
    public void tearDown() {
        AudioCacheServiceTest.stopServices();
        // Stopping with delay 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadAutoplayFetchesTheFileIntoTheCache() throws Exception {
        String uri = url("/001.mp3");
        assertTrue(service.downloadAutoplay(uri, true));
        // Waits for both broadcasts, because the file and the map are written at separate moments,
        // and checking audio_cache.dat before SAVED could race.
        runUntil(() -> last(X + "AudioCache.broadcast.DOWNLOADED") != null
                && last(X + "AudioCache.broadcast.SAVED") != null);
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasLocalFile(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app().getFileStreamPath("audio_cache.dat").exists());
        assertNotNull(last(X + "FileDownloader.broadcast.PROGRESS"));

        // A second request for the same URI is answered after idling only the main looper, with no
        // network wait.
        assertTrue(service.downloadAutoplay(uri, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last(X + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorAnswersEndInErrorWithNoFile() throws Exception {
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            service.downloadAutoplay(uri, false);
            runUntil(() -> service.getStatus(uri) == CacheState.ERROR);
            assertEquals(uri, last(X + "AudioCache.broadcast.ERROR").getStringExtra(X + "extra.FROM_URI"));
            assertNotNull(last(X + "AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        }
        // Neither the HTML answer nor the 404 may leave a partial file in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelDownloadStopsASlowDownload() throws Exception {
        String uri = url("/slow.mp3");
        service.downloadAutoplay(uri, false);
        // Waits for a PROGRESS broadcast, so the cancel arrives while bytes are flowing rather
        // than before the request starts.
        runUntil(() -> last(X + "FileDownloader.broadcast.PROGRESS") != null);
        service.cancelDownload(uri);
        runUntil(() -> service.getStatus(uri) == CacheState.CANCELLED);
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFileFiresTheAutoplayIntent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app(), 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent passed last is expected to be sent once the file is downloaded, which
        // shows up as a recorded test.PLAY broadcast.
        service.downloadFile(url("/001.mp3"), false, true, play);
        runUntil(() -> last(X + "AudioCache.broadcast.DOWNLOADED") != null);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void aDownloadEndingUnderAnOldCacheFileIsSavedThere() throws Exception {
        String uri = url("/001.mp3");
        service.downloadAutoplay(uri, false);
        // The current file is switched right after the download starts. The finished entry must
        // still go to audio_cache.dat, the file in use when the download began, and not to
        // other.dat, which the service now uses.
        service.setCurrentFile("other.dat");
        runUntil(() -> last(X + "AudioCache.broadcast.DOWNLOADED") != null);
        AudioCacheMap saved = AudioCacheMap.load(app(), "audio_cache.dat", 10);
        assertEquals(CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.hasLocalFile(uri));
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void anExistingFileIsNotOverwritten() throws Exception {
        File file = new File(app().getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1});
        // Starts FileDownloader directly, with a TO_PATH that already holds one byte. The expected
        // ERROR broadcast must leave that byte unchanged.
        app().startService(new Intent(app(), FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url("/001.mp3"))
                .putExtra(X + "extra.TO_PATH", file.getPath()));
        runUntil(() -> last(X + "FileDownloader.broadcast.ERROR") != null);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
    }
}
