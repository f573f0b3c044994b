/*
 * Keeps one instance of each service class in a static map for the whole test, and reset() clears
 * it and the other statics afterwards. bind() and service() create an instance only once.
 * runStartedServices drains Robolectric's queue of started-service intents, skipping the entries
 * that come from bindService, and await repeats that drain until a condition holds. Media
 * description, storage and bindings must be set up before the app binds or plays, so tests call
 * boot or describeMedia first.
 */
package com.cymelin.alghayte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Robolectric is this app's Android host; this helper does the part a device does by itself:
 * it starts the activities and services that the app asks for, binds services, and runs the main
 * looper.
 */
final class Host {
    /** The services that are up, one instance a class, as on a device. */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The components bind() registered. runStartedServices uses these to tell entries caused by
     * binding apart from real starts.
     */
    private static final Set<ComponentName> boundServices = new HashSet<>();

    private Host() {
    }

    /**
     * Forgets the services, the broadcast manager and the shared cache map of the last test;
     * Robolectric makes a new application for each, but these statics would outlive it.
     */
    static void reset() throws ReflectiveOperationException {
        services.clear();
        boundServices.clear();
        AudioCacheService.registerCacheMap(AudioCacheMap.SHARED_FILE, null);
        // Clears LocalBroadcastManager's static singleton by reflection, so the next getInstance
        // makes a fresh manager. Otherwise receivers that record() left in earlier tests would
        // still get broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Plays the part of the device's decoder: every sound the app plays lasts a second, as the
     * files in assets and stubs/media do. Starts the stub media server for the remote ones.
     */
    static void describeMedia() throws IOException {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaServer.startIfNotRunning();
    }

    /**
     * What the device holds ready before the app starts: its storage, the media decoder and
     * server, and the two bound services of the playlist screens.
     */
    static void boot() throws IOException {
        // Storage is reported as mounted, so code that checks its state goes on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        describeMedia();
        // AudioService hands out its binder only for intents with these two actions, not for an
        // intent with no action.
        bind(AudioService.class, "com.cymelin.alghayte.audio.action.START",
                "com.cymelin.alghayte.audio.action.PLAY");
        bind(AudioCacheService.class);
    }

    /**
     * Creates the service if it isn't up, and lets bindService hand out its binder for an intent
     * with one of these actions, or with none.
     */
    static <S extends Service> S bind(Class<S> cls, String... actions) {
        S service = service(cls);
        Application app = RuntimeEnvironment.getApplication();
        // onBind is called once, with a plain intent, and the same binder is handed to every
        // listed action.
        IBinder binder = service.onBind(new Intent(app, cls));
        boundServices.add(new ComponentName(app, cls));
        for (String action : actions.length > 0 ? actions : new String[] {null}) {
            // Maps each action's intent to the component and binder, so a bindService call with
            // that intent connects to this service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
        return service;
    }

    /** The running service of that class, created if it isn't up. */
    static <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // setupService runs onCreate. Later calls get the same instance until reset.
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    static void idle() {
        // Runs every task on the main looper that is due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every service start the app has asked for, and those that they ask for in turn, with
     * the main looper run between them. An IntentService handles its intent on this thread.
     * Robolectric lists bindService calls here too, and a device doesn't start a service for them:
     * those are the intents to a bound service with no action or a START action, which the screens
     * only bind with, and an intent bound right after it was started.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first, so work posted before the call can queue its starts.
        idle();
        Intent previous = null;
        // The looper is idled after each intent, so starts that a handler triggers join the same
        // drain. The loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String action = intent.getAction();
            // The same Intent object listed twice in a row is a bind right after a start, so only
            // the first is run.
            boolean bound = intent == previous || (boundServices.contains(intent.getComponent())
                    && (action == null || action.endsWith("action.START")));
            previous = intent;
            if (bound) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Each intent gets a new IntentService that is created, handles it on this thread and
            // is destroyed. That instance is never put in the services map.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                // Other services reuse the registry instance, always with startId 1.
                service(cls).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the app's services and main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) throws Exception {
        // Wall-clock time, because downloads run on other threads. A condition that already holds
        // returns at once, without running anything.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The pause lets those threads progress. Each pass then delivers the starts and looper
            // work they posted.
            Thread.sleep(10);
            runStartedServices();
        }
    }

    /** Keeps the local broadcasts of these actions, in the order they come. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The default category lets broadcasts that carry it match. Broadcasts with no category
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered; reset() drops the whole manager instead.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    /** Starts the activity that {@code from} last asked for, as the system would. */
    static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume. The idle then runs the work
        // it posted.
        Activity next = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return next;
    }

    /** The texts a person sees on the screen, in layout order. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped with its whole subtree, even children that are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView counts, including subclasses such as Button. Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so a parent's text comes before its children's.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
