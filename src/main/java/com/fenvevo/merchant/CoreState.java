/*
 * Holds one process-wide Otto bus, created at class load, that every caller shares.
 */
package com.fenvevo.merchant;

import com.squareup.otto.Bus;

/** State shared by the whole app. */
public final class CoreState {
    private static final Bus sBus = new Bus();

    /** @return the app's one event bus */
    public static Bus getBus() {
        return sBus;
    }
}
