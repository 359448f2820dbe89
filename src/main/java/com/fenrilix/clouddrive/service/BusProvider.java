/*
 * Holds two static, process-wide event buses: getInstance returns a MainThreadBus, and
 * getBBusInstance returns an Otto Bus that accepts posts from any thread.
 */
package com.fenrilix.clouddrive.service;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Defines the default app eventBus.
 *
 */
public final class BusProvider {
    private static final MainThreadBus BUS = new MainThreadBus();
    private static final Bus  BBUS = new Bus(ThreadEnforcer.ANY);

    public static MainThreadBus getInstance() {
        return BUS;
    }

    public static Bus getBBusInstance() {
        return BBUS;
    }

    private BusProvider() {
    }
}
