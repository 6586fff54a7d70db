/*
 * Maps ZXing barcode formats to the names reported to callers and back through two parallel
 * arrays, hex-encodes raw barcode bytes, and tells SUNMI and Unitech devices apart by
 * Build.MANUFACTURER.
 */
package com.bradebex.app;

import android.content.Context;
import android.os.Build;

import com.google.zxing.BarcodeFormat;

/**
 * Barcode format names as the scanners report them, and the device checks for the vendor scanners.
 */
public class Utils {

    /**
     * Parallel to NAMES: the format at index i is named by NAMES[i], so both arrays must keep the
     * same length and order.
     */
    private static final BarcodeFormat[] FORMATS = {
        BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
        BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
        BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
        BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
        BarcodeFormat.UPC_EAN_EXTENSION
    };
    private static final String[] NAMES = {
        "Aztec", "CODABAR", "Code39", "Code93", "Code128", "DataMatrix", "EAN8", "EAN13", "ITF",
        "Maxicode", "PDF417", "QRCode", "RSS14", "RSSExpanded", "UPCA", "UPCE", "UPCEANExt"
    };

    /**
     * Linear search by identity, e.g. QR_CODE sits at index 11 and yields "QRCode"; a format not
     * listed, or null, yields "Unknown".
     */
    public static String barcodeFormatToString(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format) return NAMES[i];
        }
        return "Unknown";
    }

    /** Null for a name that no format has. */
    public static BarcodeFormat stringToBarcodeFormat(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            // Matching is exact and case-sensitive, so "qrcode" returns null.
            if (NAMES[i].equals(name)) return FORMATS[i];
        }
        return null;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte, sign ignored: byte -1 gives "FF", and "hello"
            // gives "68656C6C6F".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static boolean isSunmi(Context context) {
        // Compared ignoring case, so "Sunmi" also matches.
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isUnitech(Context context) {
        return "Unitech".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
