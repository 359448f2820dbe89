package com.fenrilix.clouddrive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrilix.clouddrive.service.BusProvider;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Each test boots a new application, but the sandbox keeps the app's static state: this clears
 * what the previous test left behind, and waits for work that ends on the main thread.
 */
public final class TestSupport {
    private static final String[] SINGLETONS = {
            "com.fenrilix.clouddrive.api.auth.AuthStateManager",
            "com.fenrilix.clouddrive.provider.CloudDriveDatabase",
    };

    private TestSupport() {
    }

    /** Call from @After: forgets the services and singletons of the application that ends. */
    public static void reset() throws Exception {
        clearBus(BusProvider.getInstance());
        clearBus(BusProvider.getBBusInstance());
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static void clearBus(Bus bus) throws Exception {
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(bus)).clear();
        }
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
