/*
 * Relays the Unitech scan service's broadcasts into the live Scanner. One scan arrives as two
 * broadcasts: the data broadcast stores the barcode text in the scanner's shared result object,
 * and the datatype broadcast sets the format and then sends that result. The text broadcast must
 * therefore come first, or the previous scan's text is sent. Both steps work through the static
 * Scanner.instance and do nothing while it is null.
 */
package com.bradebex.app.scanner.unitech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getExtras();

        // Intents without extras are ignored entirely, since both payloads are read from the
        // bundle.
        if (null != data) {
            String action = intent.getAction();
            Scanner scanner = Scanner.instance;

            if (Scanner.RECEIVE_DATA.equals(action)) {
                if (null != scanner) {
                    // Line breaks are removed, so "12345\n" is stored as "12345".
                    scanner.result.data.text = data.getString("text").replaceAll("\n", "");
                }
            } else if (Scanner.RECEIVET_DATATYPE.equals(action)) {
                // The format code is read under the same "text" key that carries the barcode text
                // in the data broadcast.
                int barcodeFormat = data.getInt("text");
                if (null != scanner) {
                    scanner.result.format = getBarcodeFormat(barcodeFormat);
                    // Sending happens only here, so the datatype broadcast is what completes a
                    // scan, and the text stored just before it is what gets sent.
                    scanner.sendScanned(scanner.result);
                }
            }
        }
    }

    /**
     * Maps the scan service's numeric type to a format name, for example 28 gives "QRCode" and 11
     * gives "EAN13".
     */
    String getBarcodeFormat(int barcodeType) {
        String format;
        switch (barcodeType) {
            case 1:
                format = "Code39";
                break;
            case 2:
                format = "CODABAR";
                break;
            case 3:
                format = "Code128";
                break;
            case 6:
                format = "ITF";
                break;
            case 7:
                format = "Code93";
                break;
            case 10:
                format = "EAN8";
                break;
            case 11:
                format = "EAN13";
                break;
            case 15:
                format = "PDF417";
                break;
            case 37:
                format = "Maxicode";
                break;
            case 72:
                format = "UPCA";
                break;
            case 73:
                format = "UPCE";
                break;
            case 75:
                format = "UPCEANExt";
                break;
            case 27:
                format = "DataMatrix";
                break;
            case 28:
                format = "QRCode";
                break;
            case 50:
                format = "RSSExpanded";
                break;
            case 49:
                format = "RSS14";
                break;
            // Any code not listed, including 0 or a negative value, is reported as "Unknown"
            // rather than failing.
            default:
                format = "Unknown";
                break;
        }
        return format;
    }
}
