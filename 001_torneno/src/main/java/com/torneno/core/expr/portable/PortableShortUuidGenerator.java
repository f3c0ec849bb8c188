/*
 * Generates random eight-character identifiers from the 26 uppercase letters and 10 digits. A
 * static table of every two-character combination is built once when the class loads, and each
 * call appends four randomly chosen entries from that table.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.environment.ShortUuidGenerator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ThreadLocalRandom;

public class PortableShortUuidGenerator implements ShortUuidGenerator {

    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int numberOfCharacters = ALPHA_NUMERIC_STRING.length();
    /**
     * The 36 characters give 36 * 36 = 1296 rows, and each row holds a two-character pair.
     */
    private static final char [][] digraphs = new char [numberOfCharacters * numberOfCharacters][2];
    public static final int SHORT_UUID_LENGTH = 8;
    private static final int DIGRAPHS_LENGTH;

    static {
        for (int i = 0; i < numberOfCharacters; i++) {
            for (int j = 0; j < numberOfCharacters; j++) {
                // Row 36*i + j holds character i followed by character j, so for i=1 and j=2, row
                // 38 holds "BC".
                digraphs[numberOfCharacters * i + j][0] = ALPHA_NUMERIC_STRING.charAt(i);
                digraphs[numberOfCharacters * i + j][1] = ALPHA_NUMERIC_STRING.charAt(j);
            }
        }
        DIGRAPHS_LENGTH = digraphs.length;
    }

    @Override
    @SuppressFBWarnings("PREDICTABLE_RANDOM")
    public String getShortUuid() {

        StringBuilder sb = new StringBuilder(SHORT_UUID_LENGTH);
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();

        // four random digraphs make up the eight characters
        for (int i = 0; i < 4; i++) {
            // The draw is uniform over all 1296 pairs, which gives 36^8 possible results.
            int character = threadLocalRandom.nextInt(DIGRAPHS_LENGTH);
            sb.append(digraphs[character]);
        }

        return sb.toString();
    }
}
