package com.cymelin.alghayte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric is this app's Android host; this helper does the part a device does by itself:
 * it starts the activities and services that the app asks for, binds services, and runs the main
 * looper.
 */
final class Host {
    /** The services that are up, one instance a class, as on a device. */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private Host() {
    }

    /**
     * Forgets the services of the last test, and the broadcast manager, whose static instance
     * would outlive it; Robolectric makes a new application for each.
     */
    static void reset() throws ReflectiveOperationException {
        services.clear();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Creates the service if it isn't up, and lets bindService hand out its binder. */
    static <S extends Service> S bind(Class<S> cls) {
        S service = service(cls);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    private static <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Runs every service start the app has asked for, and those that they ask for in turn, with
     * the main looper run between them. An IntentService handles its intent on this thread.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                service(cls).onStartCommand(intent, 0, 1);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that {@code from} last asked for, as the system would. */
    static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
