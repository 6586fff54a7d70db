/*
 * Broadcast receiver for the scanner service's data intents. It splits the payload into a code
 * identifier prefix and the decoded text, maps the prefix to a format name, and sends the result
 * through the current Scanner instance to its listeners.
 */
package com.bradebex.app.scanner.sunmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;

public class Receiver extends BroadcastReceiver {

    /**
     * Extra holding the full payload, read as the code identifier prefix followed by the text.
     */
    public static final String DATA = "data";
    /**
     * Extra holding the raw decoded bytes.
     */
    public static final String SOURCE = "source_byte";

    /**
     * codeId is the prefix in front of the payload. Its second character, or "FN" there, picks the
     * table and the rest is looked up, case-sensitively. For example "]ZD" gives Code128 and
     * "]ZP01" gives QRCode. Anything unmatched, or any codeId without ']', gives "Unknown".
     */
    String getBarcodeFormat(String codeId) {
        int start = codeId.indexOf(']');
        if (start == -1 || codeId.length() < 2) return "Unknown";

        // Checking for "FN" at index 1 first keeps that two-letter table from being read as "F".
        // For example "]FNj" gives table "FN" and aim "j", so Code128.
        String table = codeId.startsWith("FN", 1) ? "FN" : codeId.substring(1, 2);
        String aim = codeId.substring(1 + table.length());

        switch (table) {
            case "Z":
                switch (aim) {
                    case "A": return "EAN8";
                    case "B": return "Code39";
                    case "C": return "CODABAR";
                    case "D": return "Code128";
                    case "E": return "Code93";
                    case "F": return "ITF";
                    case "L": return "EAN13";
                    case "K": return "EAN14";
                    case "S": return "DataMatrix";
                    case "X": return "PDF417";
                    case "P00": return  "DataMatrix";
                    case "P01": return  "QRCode";
                    case "P02": return  "Maxicode";
                }
                break;

            case "N":
                switch (aim) {
                    case "a": return "CODABAR";
                    case "i": return "Code93";
                    case "B": return "EAN13";
                    case "b": return "Code39";
                    case "d": return "EAN8";
                    case "e": return "ITF";
                    case "j": return "Code128";
                    case "Q": return "QRCode";
                    case "r": return "PDF417";
                    case "u": return "DataMatrix";
                    case "v": return "DataMatrix";
                }
                break;

            case "FN":
                switch (aim) {
                    case "a": return "CODABAR";
                    case "B": return "EAN13";
                    case "g": return "EAN8";
                    case "b": return "Code39";
                    case "j": return "Code128";
                    case "y": return "Code93";
                    case "e": return "ITF";
                    case "v": return "DataMatrix";
                }
                break;
        }

        return "Unknown";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // Only data-received intents that carry extras are handled; all others are ignored.
        String action = intent.getAction();
        if (!Scanner.ACTION_DATA_CODE_RECEIVED.equals(action)) {
            return;
        }
        Scanner scanner = Scanner.instance;
        String data = intent.getStringExtra(DATA);
        byte[] bytes = intent.getByteArrayExtra(SOURCE);

        // Any missing piece, or no Scanner constructed yet, drops the broadcast.
        if (data == null || data.isEmpty() || bytes == null || scanner == null) return;

        // The text is the raw bytes decoded with the default charset, and its first occurrence in
        // data marks where the prefix ends. For example, data "]ZD12345" with bytes "12345" gives
        // textStart 3, codeId "]ZD" and format Code128; if the text is not found, the broadcast is
        // dropped.
        String text = new String(bytes, Charset.defaultCharset());
        int textStart = data.indexOf(text);
        if (textStart == -1) return;
        String codeId = data.substring(0, textStart);

        // The same ScanResult object is overwritten and sent on every scan, so a listener that
        // keeps it will see later values; hex is not filled here.
        scanner.result.data.bytes = bytes;
        scanner.result.data.text = text;
        scanner.result.format = getBarcodeFormat(codeId);

        scanner.sendScanned(scanner.result);
    }
}
