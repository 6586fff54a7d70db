package com.fenvevo.merchant.events;

/** Posted when a product was removed from its shelf. */
public class RemoveProductEvent {
}
