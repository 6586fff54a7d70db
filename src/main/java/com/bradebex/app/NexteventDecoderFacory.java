/*
 * Builds ZXing decoders limited to the barcode formats of the allowed combinations passed in. The
 * constructor collects each combination's format, and createDecoder merges the base hints with any
 * stored hints, adds POSSIBLE_FORMATS when at least one format was collected, and wraps a
 * MultiFormatReader set up with them in a Decoder.
 */
package com.bradebex.app;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DecoderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class NexteventDecoderFacory implements DecoderFactory {

    private Collection<BarcodeFormat> decodeFormats = new ArrayList<>();
    private Map<DecodeHintType, ?> hints;

    public NexteventDecoderFacory(AllowedCombination[] combinations) {
        // Duplicate formats are kept; an empty array leaves the list empty, so decoders get no
        // format limit.
        for(AllowedCombination combination : combinations) {
            decodeFormats.add(combination.format);
        }
    }

    public Decoder createDecoder(Map<DecodeHintType, ?> baseHints) {
        // A fresh map leaves baseHints unchanged, and since later puts replace earlier keys,
        // stored hints and then POSSIBLE_FORMATS win over base hints.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.putAll(baseHints);
        if (this.hints != null) {
            hints.putAll(this.hints);
        }

        // Restrict decoding to the allowed formats
        if(this.decodeFormats.size() > 0)
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return new Decoder(reader);
    }

    public static class AllowedCombination {
        public BarcodeFormat format;
        public int[] lengths;

        public AllowedCombination(BarcodeFormat format, int[] lengths) {
            this.format = format;
            this.lengths = lengths;
        }
    }
}
