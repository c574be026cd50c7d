/*
 * Queues download requests that arrive as start intents and fetches them one at a time on the
 * worker thread. The queued list, running, connection and cancelled are shared between the main
 * thread, where onStartCommand and cancel run, and the worker, where onHandleIntent and download
 * run; every change goes through the queued lock, and cancelled is also volatile so the copy loop
 * reads it without locking. onHandleIntent claims a request from queued, download streams it, then
 * onHandleIntent settles the file and sends one final broadcast.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time on the IntentService's
 * worker thread. The bytes go to TO_PATH + ".part" first and are renamed when complete, so an
 * error or a cancel leaves no file behind. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED (with
 * every extra of the request), CANCELLED or ERROR (ERROR_MESSAGE); each carries FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME. CANCEL is handled at once in onStartCommand.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /** Requests queued and not yet started, in arrival order. Also the lock of the fields below. */
    private final List<Intent> queued = new ArrayList<>();
    /**
     * The request the worker is handling, null between requests; cancel compares its FROM_URI.
     */
    private Intent running;
    /**
     * The live connection of the running request, stored by download only after a cancel check, so
     * cancel can close it from the main thread.
     */
    private HttpURLConnection connection;
    /**
     * Cleared when a request starts and set by cancel; volatile so the read loop in download sees
     * it without taking the lock.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download that is
     * queued or running. The CANCEL intent itself is still queued by super and ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI"));
            } else {
                synchronized (queued) {
                    // onHandleIntent later removes it from here; a request missing from this list
                    // when its turn comes is skipped.
                    queued.add(intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A queued request is dropped and answered CANCELLED here. A running one is flagged and its
     * connection closed; the worker then removes the partial file and answers CANCELLED.
     */
    private void cancel(String fromUri) {
        if (fromUri == null) {
            return;
        }
        // The broadcasts and the close happen after the lock is released, so the main thread holds
        // it only for the scan.
        List<Intent> dropped = new ArrayList<>();
        HttpURLConnection runningConnection = null;
        synchronized (queued) {
            // Every queued request with the same FROM_URI is dropped, so duplicates each get their
            // own CANCELLED.
            for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                Intent request = it.next();
                if (fromUri.equals(request.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI"))) {
                    it.remove();
                    dropped.add(request);
                }
            }
            if (running != null && fromUri.equals(running.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI"))) {
                // If download has not stored its connection yet, runningConnection stays null; the
                // flag alone then stops it at its check before connecting.
                cancelled = true;
                runningConnection = connection;
            }
        }
        for (Intent request : dropped) {
            broadcastManager.sendBroadcast(createResult("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.CANCELLED", request));
        }
        if (runningConnection != null) {
            // Unblocks a read that waits on a slow server. Closing may touch the network, so not
            // on the main thread.
            final HttpURLConnection closing = runningConnection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closing.disconnect();
                }
            }).start();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Claiming the request and clearing the flag under one lock means a cancel finds it either
        // in queued or as running, never in between.
        synchronized (queued) {
            // Not queued: a CANCEL intent, or a request that was cancelled while it waited.
            if (!queued.remove(intent)) {
                return;
            }
            running = intent;
            cancelled = false;
        }
        String toPath = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH");
        // Sent before any checks, so even a request that fails at once gets DOWNLOADING and then
        // ERROR.
        broadcastManager.sendBroadcast(createResult("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADING", intent));
        String error;
        File partFile = null;
        if (toPath == null || toPath.length() == 0) {
            error = "No destination";
        } else if (new File(toPath).exists() && !intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.OVERWRITE", false)) {
            error = "File exists: " + toPath;
        } else {
            partFile = new File(toPath + ".part");
            error = download(intent, partFile);
        }
        boolean wasCancelled;
        // Read and reset under the lock, so a later cancel finds running null and leaves this
        // finished request alone.
        synchronized (queued) {
            wasCancelled = cancelled;
            running = null;
            connection = null;
        }
        // Only a complete, uncancelled download is renamed; a failed rename turns success into
        // ERROR.
        if (partFile != null && !wasCancelled && error == null && !partFile.renameTo(new File(toPath))) {
            error = "Unable to write " + toPath;
        }
        if (partFile != null) {
            // After a successful rename the part file no longer exists; otherwise this removes the
            // partial bytes.
            partFile.delete();
        }
        Intent resultIntent;
        // Cancel wins over an error: closing the connection from cancel makes the read throw, yet
        // the broadcast is CANCELLED, not ERROR.
        if (wasCancelled) {
            resultIntent = createResult("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.CANCELLED", intent);
        } else if (error != null) {
            resultIntent = createResult("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.ERROR", intent);
            resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.ERROR_MESSAGE", error);
        } else {
            resultIntent = createResult("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADED", intent);
            resultIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Fetches the request's FROM_URI into partFile. Returns null when done or cancelled, else an
     * error message.
     */
    private String download(Intent request, File partFile) {
        String fromUri = request.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
        String accept = request.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.ACCEPT_HEADER");
        List<String> unacceptables = request.getStringArrayListExtra("cloud.lornevia.quranabdullahaljuhani.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // https addresses pass, since HttpsURLConnection extends HttpURLConnection; other
            // schemes such as file: end here with an error.
            if (!(urlConnection instanceof HttpURLConnection)) {
                return "Not an HTTP address: " + fromUri;
            }
            http = (HttpURLConnection) urlConnection;
            // Checking the flag and storing the connection under one lock closes the gap where
            // cancel would see no connection and the download would then read on anyway.
            synchronized (queued) {
                if (cancelled) {
                    return null;
                }
                connection = http;
            }
            // 30-second connect and read timeouts bound how long a stalled server can hold the
            // worker.
            http.setConnectTimeout(30000);
            http.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            // Any 2xx passes, e.g. 200 or 206; a 404 gives "HTTP 404 " followed by the server's
            // reason text.
            if (code / 100 != 2) {
                return "HTTP " + code + " " + http.getResponseMessage();
            }
            String contentType = http.getContentType();
            if (contentType != null && unacceptables != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg", so parameters and case don't
                // affect the match; entries of the request's list must be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptables.contains(mimeType)) {
                    return "Unacceptable content type " + mimeType;
                }
            }
            // getContentLength is -1 when the length is unknown, which becomes a total of 0.
            long totalBytes = Math.max(http.getContentLength(), 0);
            File parent = partFile.getParentFile();
            if (parent != null) {
                // Creates missing folders of the target; a failure here surfaces when the output
                // stream is opened.
                parent.mkdirs();
            }
            in = http.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[16384];
            long progressBytes = 0;
            long lastProgressTime = 0;
            int count;
            // The flag is checked before every read, so a cancel stops the loop before the next
            // 16384-byte chunk.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                // At most two PROGRESS broadcasts a second, the first chunk's always.
                long now = SystemClock.elapsedRealtime();
                if (lastProgressTime == 0 || now - lastProgressTime >= 500) {
                    // 0 means no broadcast yet, so a clock reading of 0 is stored as 1 to keep
                    // later chunks throttled.
                    lastProgressTime = now == 0 ? 1 : now;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
            // The loop may have skipped the last chunk's broadcast; this one always reports the
            // final count, e.g. 1000000 of 1000000.
            if (!cancelled) {
                broadcastProgress(request, progressBytes, totalBytes);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString then gives at least the exception class.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progressIntent = createResult("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.PROGRESS", request);
        progressIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Every broadcast starts from these three request extras so receivers can match it to its URL,
     * path and cache filename; extras the request lacked are put as null.
     */
    private static Intent createResult(String action, Intent request) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI",
                request.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI"));
        resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH",
                request.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH"));
        resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME"));
        return resultIntent;
    }
}
