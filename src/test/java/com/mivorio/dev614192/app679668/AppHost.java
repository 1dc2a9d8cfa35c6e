/*
 * Sets up Robolectric shadows in its constructor and then drives the app. open builds and shows a
 * screen; run alternates idling the main looper with starting the next service the app requested,
 * until none is queued. Screens, started commands and tests all share the one AudioService held in
 * audio.
 */
package com.mivorio.dev614192.app679668;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * The host's part of running the app under Robolectric, which does not run services itself: binds
 * the screens to one real AudioService, runs every service the app starts as the system would
 * (an IntentService on its worker until its queue is empty), runs AsyncTasks in line, and tells the media
 * player every source plays for 3 s.
 */
final class AppHost {

    /**
     * Reported as the length, in ms, of every media source.
     */
    static final int DURATION = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    /**
     * Incremented on each start so every command gets a fresh id, as the system assigns them.
     */
    private int startId;

    AppHost() {
        // AsyncTask work runs in line on the thread that executes it, with no background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each openFd makes a new descriptor: name an asset source by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Any bindService call to AudioService receives this service's binder, so the screens talk
        // to audio.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup().visible();
        run();
        return controller;
    }

    /** Delivers posted work and runs started services until the app is idle. */
    void run() {
        ShadowLooper.idleMainLooper();
        // Idles again after each start, since a service may post work or start further services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
            start(intent);
    }

    private void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // AudioService intents go to the existing instance instead of a new one, which keeps
            // its state shared with the bound screens.
            if (cls.isInstance(audio)) {
                audio.onStartCommand(intent, 0, ++startId);
                return;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                // Let its worker finish the queued intent, then stop it as stopSelf would.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(controller.get())).idle();
                controller.destroy();
            }
        } catch (ReflectiveOperationException e) {
            // Turns a missing class or field into a test failure.
            throw new AssertionError(e);
        }
    }
}
