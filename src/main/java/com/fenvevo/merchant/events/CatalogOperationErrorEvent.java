/*
 * Carries the refused reply to bus subscribers, which can read its error through response.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/** Posted when the server refused a catalogue change. */
public class CatalogOperationErrorEvent {
    public final rpcEvent response;

    public CatalogOperationErrorEvent(rpcEvent response) {
        this.response = response;
    }
}
