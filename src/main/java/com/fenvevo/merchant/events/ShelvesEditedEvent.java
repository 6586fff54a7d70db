package com.fenvevo.merchant.events;

/** Posted when shelves were created, deleted or renamed. */
public class ShelvesEditedEvent {
}
