/*
 * Callback pair a scanner uses to report results or cancellation.
 */
package com.bradebex.app.scanner;

public interface ScanListener {
    void scanned(AbstractScanner.ScanResult result);
    void cancelled(String message);
}
