package com.torneno.core.expr;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

/**
 * Responsible for converting eval path segments to and from their coded form.
 */
public interface EvalPathSegmentEncoder {
    /**
     * Encodes an individual segment to a string
     */
    public String encodeEvalPathSegment(final String segment);
    /**
     * Maps a code back to its segment text, the reverse of the coded form encodeEvalPathSegment
     * produces.
     */
    public String decodeEvalPathSegmentCode(final int code);
    public Value<Dictionary> evalPathSegmentCodesAsValue();
    public String[] evalPathSegmentsAsStringArray();
    public String internCodedString(final String str);
}
