/*
 * Drives AudioCacheService through the intents and broadcasts it uses. Each test sends it an
 * action with start, then runs by hand whichever helper service it started (FileDownloader,
 * AudioCacheSaver or AudioCacheLoader), and finally reads the broadcasts and the service's status,
 * path and listener calls. AsyncTask work runs inline and the main looper is idled after each
 * step, so every effect has landed before the next line. Downloads are fetched from PodcastHost,
 * and the expected bytes are read from the same episode file in PodcastHost.FOLDER.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev614192.app679668.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as the app runs it, against an in-JVM host on port 8089. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, extra and broadcast name; start and sent build the full names from
     * it.
     */
    private static final String P = "com.mivorio.dev614192.app679668.";
    /**
     * Status, path and broadcasts are all keyed by this exact string.
     */
    private static final String EPISODE = "http://localhost:8089/episode1.wav";

    private Application app;
    private PodcastHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * The bytes a finished download must have written, read once in setUp.
     */
    private byte[] wav;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted by default, since the service queues nothing without it, as the end
        // of the status test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask bodies run on the calling thread, so their results are in place once the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        wav = Files.readAllBytes(new File(PodcastHost.FOLDER, "episode1.wav").toPath());
        host = PodcastHost.start();
        // Only create() is called here, and every command arrives later through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the full action name, adds the single extra when one is given, delivers the intent,
     * and idles the main looper so the broadcasts and status changes it caused are visible.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (extra != null)
            intent.putExtra(P + "extra." + extra, value);
        // Every call uses flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the next helper service the app started, as the system would, and delivers its broadcasts. */
    private Intent runNextService() {
        // Takes the oldest started-service intent not yet consumed. If none is left, the intent is
        // null and the next line throws NullPointerException.
        Intent i = shadowOf(app).getNextStartedService();
        String name = i.getComponent().getClassName();
        // The helper is chosen by class name suffix, and any other name is treated as
        // AudioCacheLoader.
        if (name.endsWith(".FileDownloader"))
            Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
        else if (name.endsWith(".AudioCacheSaver"))
            Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        else
            Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        // The helper's broadcasts only reach the cache service once the main looper runs.
        ShadowLooper.idleMainLooper();
        // The intent is returned so callers can check extras such as FILENAME.
        return i;
    }

    private List<Intent> sent(String action) {
        // Broadcasts pile up over a whole test, so counts include every earlier step in the same
        // method.
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((P + action).equals(i.getAction()))
                found.add(i);
        return found;
    }

    /**
     * Checks the entry is QUEUED before the downloader runs, then runs it. The path is returned
     * even if the download failed, and failedDownloadsEndInError relies on that.
     */
    private String download() {
        start("DOWNLOAD", "FROM_URI", EPISODE);
        assertEquals(CacheState.QUEUED, service.getStatus(EPISODE));
        runNextService();
        return service.getPath(EPISODE);
    }

    @Test
    public void downloadStoresTheEpisodeThenAnswersAlreadyInCache() throws Exception {
        String path = download();
        // The file sits under the cache directory with the episode's extension, holds exactly the
        // source bytes, and leaves no .tmp file behind.
        assertTrue(path.startsWith(service.getCacheDirectory() + "/") && path.endsWith(".wav"));
        assertArrayEquals(wav, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".tmp").exists());
        assertTrue(service.isDownloaded(EPISODE));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(EPISODE));
        // One finished download sends exactly one DOWNLOADING broadcast.
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADING").size());
        Intent done = sent("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(EPISODE, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));

        // A second request for a stored uri starts no downloader, answers ALREADY_IN_CACHE with
        // the same path, and sets the status to READY.
        start("DOWNLOAD", "FROM_URI", EPISODE);
        assertNull(shadowOf(app).getNextStartedService());
        Intent again = sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, service.getStatus(EPISODE));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        String path = download();
        start("DELETE", "FROM_URI", EPISODE);
        // After DELETE the file is gone and the entry is still known but not downloaded, with
        // status READY.
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(EPISODE));
        assertEquals(CacheState.READY, service.getStatus(EPISODE));
        Intent deleted = sent("AudioCache.broadcast.DELETED").get(0);
        assertEquals(EPISODE, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));

        // The service may be gone by the time the delete reports back.
        path = download();
        // The service is destroyed before the looper runs, yet the DELETED broadcast still
        // arrives: two in all, counting the first delete.
        assertTrue(service.deleteCachedFile(EPISODE));
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertEquals(2, sent("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void saveThenLoadRestoresTheMap() {
        String path = download();
        start("SAVE_CACHE", null, null);
        // With no FILENAME extra the save uses the default name, which is the package name
        // followed by _cache.dat.
        assertEquals("com.mivorio.dev614192.app679668_cache.dat", runNextService().getStringExtra(P + "extra.FILENAME"));
        assertEquals(1, sent("AudioCache.broadcast.SAVED").size());
        controller.destroy();

        // A new service, as after a restart, loads the default file.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // A new service starts with an empty map until LOAD_CACHE has run.
        assertFalse(service.hasItem(EPISODE));
        start("LOAD_CACHE", null, null);
        runNextService();
        assertEquals(1, sent("AudioCache.broadcast.LOADED").size());
        assertTrue(service.isDownloaded(EPISODE));
        assertEquals(path, service.getPath(EPISODE));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(EPISODE));

        // The loaded map reports status changes like the one it replaced.
        List<CacheState> heard = new ArrayList<CacheState>();
        // The listener is set on the service after the load and still hears a change made to the
        // loaded map.
        service.setListener((uri, state) -> heard.add(state));
        service.setStatus(EPISODE, CacheState.PLAYING);
        assertEquals(List.of(CacheState.PLAYING), heard);
    }

    @Test
    public void failedDownloadsEndInError() {
        // An HTML reply is refused, not stored.
        String page = "http://localhost:8089/7.html";
        start("DOWNLOAD", "FROM_URI", page);
        runNextService();
        assertEquals(CacheState.ERROR, service.getStatus(page));
        assertFalse(new File(service.getPath(page)).exists());
        // The FILE extra of the ERROR broadcast carries a message that names the refused content
        // type.
        assertTrue(sent("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.FILE").contains("text/html"));

        // With the host closed the connection fails, so this download ends in ERROR with no file
        // written.
        host.close();
        download();
        assertEquals(CacheState.ERROR, service.getStatus(EPISODE));
        assertFalse(service.isDownloaded(EPISODE));
        assertFalse(new File(service.getPath(EPISODE)).exists());
        // Index 1, because the HTML refusal above was broadcast first.
        assertTrue(sent("AudioCache.broadcast.ERROR").get(1).getStringExtra(P + "extra.FILE").length() > 0);
    }

    @Test
    public void statusChangesReachListenerAndBroadcastAndUnknownUrisAreIgnored() {
        List<String> heard = new ArrayList<String>();
        // Each change is stored as "uri STATE", so listener calls and broadcasts can be compared
        // as lists.
        service.setListener((uri, state) -> heard.add(uri + " " + state));
        download();
        // Setting DOWNLOADED a second time adds no entry: three changes are heard, not four.
        service.setStatus(EPISODE, CacheState.DOWNLOADED);
        assertEquals(List.of(EPISODE + " QUEUED", EPISODE + " DOWNLOADING", EPISODE + " DOWNLOADED"), heard);
        List<String> broadcast = new ArrayList<String>();
        for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE"))
            broadcast.add(i.getStringExtra(P + "extra.FILE") + " " + i.getStringExtra(P + "extra.STATUS"));
        // Every listener call has a matching STATUS_CHANGE broadcast with the same uri and status,
        // in the same order.
        assertEquals(heard, broadcast);

        // Downloader events for a uri the cache does not hold change nothing.
        String other = "http://localhost:8089/episode2.wav";
        // All four downloader events name a uri that was never queued, and the checks after the
        // idle show that none was acted on.
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"})
            app.sendBroadcast(new Intent(P + "FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(P + "extra.FROM_URI", other).putExtra(P + "extra.ERROR_MESSAGE", "x"));
        ShadowLooper.idleMainLooper();
        assertFalse(service.hasItem(other));
        // Still the three changes from the one download, with one DOWNLOADED broadcast and no
        // ERROR.
        assertEquals(3, heard.size());
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(0, sent("AudioCache.broadcast.ERROR").size());

        // Without mounted storage nothing is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start("DOWNLOAD", "FROM_URI", other);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(other));
    }

    @Test
    public void setPendingCacheSavesTheCurrentFileBeforeLoadingTheNext() {
        // With no current file, only a load of a.dat starts.
        service.setPendingCache("a.dat");
        assertEquals("a.dat", runNextService().getStringExtra(P + "extra.FILENAME"));
        // Adds an entry under a.dat, so there is something to save and later a path to check after
        // reloading.
        service.setPath(EPISODE, "/a/episode1.wav");

        // Switching files starts a save of the current file before the load of the new one, in
        // that order. After the load of b.dat, EPISODE is no longer known.
        service.setPendingCache("b.dat");
        Intent save = runNextService();
        assertTrue(save.getComponent().getClassName().endsWith(".AudioCacheSaver"));
        assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
        Intent load = runNextService();
        assertTrue(load.getComponent().getClassName().endsWith(".AudioCacheLoader"));
        assertEquals("b.dat", load.getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.hasItem(EPISODE));

        // Asking again for the file already set starts nothing.
        service.setPendingCache("b.dat");
        assertNull(shadowOf(app).getNextStartedService());
        // Switching back saves b.dat and then loads a.dat, which brings back the path set above.
        service.setPendingCache("a.dat");
        assertEquals("b.dat", runNextService().getStringExtra(P + "extra.FILENAME"));
        assertEquals("a.dat", runNextService().getStringExtra(P + "extra.FILENAME"));
        assertEquals("/a/episode1.wav", service.getPath(EPISODE));
    }
}
