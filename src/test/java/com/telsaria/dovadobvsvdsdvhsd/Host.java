package com.telsaria.dovadobvsvdsdvhsd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.telsaria.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The device's part under Robolectric, which the app's own classes run inside: it delivers the
 * intents the app starts to the app's services, gives bound clients the real binders, tells the
 * shadow media player how long each track is, and runs the stand-in server.
 */
public final class Host {
    public static final int PORT = 8765;
    /** Every track lasts this long for the shadow media player. */
    public static final int TRACK_MILLIS = 3000;
    public static final int PREPARE_MILLIS = 100;

    private static StandInServer server;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId;

    private Host() {
    }

    /** Call before each test or start: a fresh application gets fresh services. */
    public static void setUp() {
        startServer();
        services.clear();
        // A fresh process starts without the cache service's static table of index maps, and
        // without LocalBroadcastManager's one instance, which keeps the receivers of earlier tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
        // An asset file is known by its offset in the package, whichever descriptor opened it, so
        // the tags a test gives the metadata retriever for it reach the app.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The playback service is bound with several intents (one per action), the cache service
        // with one: the shadow keeps one default binder, so the cache's goes by its intent.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** Starts the stand-in server on this machine, unless it is already running. */
    public static synchronized void startServer() {
        if (server != null) return;
        try {
            server = new StandInServer(PORT, Paths.get("stubs/server/www")).start();
        } catch (BindException e) {
            // Started outside, e.g. by hand for the start command.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of one of the app's services, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every intent started so far, and those they start in turn, to the app's services;
     * an IntentService handles its intent at once, on this thread (its onStartCommand would hand
     * it to its worker thread instead). The main looper runs between
     * deliveries, so broadcasts and posted work are delivered too.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
    }

    /** Starts a screen as the launcher does, from its launcher intent, and waits until its list
     * shows its tracks.
     */
    public static <T extends Activity> T start(Class<T> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        T activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Long-presses the row at the given position of the screen's list and chooses the item of the
     * given group in the context menu that opens.
     */
    public static void chooseContextItem(Activity screen, int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no context item of group " + group + " for row " + position);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due, and delivers the
     * intents started meanwhile.
     */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        runServices();
    }

    /** Waits for work on other threads (an AsyncTask, a download) until the condition holds,
     * running the main looper and the services meanwhile.
     */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        runServices();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            runServices();
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The shadow records bindService as a start too: the screens bind the cache service with
        // an intent that has no action, which starts nothing.
        if (cls == AudioCacheService.class && intent.getAction() == null) return;
        Service service = service(cls);
        ServiceController<? extends Service> controller = services.get(cls);
        if (service instanceof IntentService) {
            try {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        } else {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService)) {
            controller.destroy();
            services.remove(cls);
        }
    }
}
