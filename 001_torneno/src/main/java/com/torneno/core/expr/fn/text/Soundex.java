/*
 * Computes a four-character Soundex code: the first character of the text, then up to three digit
 * codes for the following consonants, padded with '0'. A static table, built once at class load,
 * maps each character below 256 to its digit. Vowels and other unmapped characters map to '9', and
 * 'h' and 'w' map to '8'. soundex walks the text through that table, and op exposes it as a string
 * function.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

public class Soundex extends UniformStringNoNullCheck {

    public static final String FN_NAME = "soundex";
    private static final char CONTROL_DEFAULT_CHAR = '9';
    private static final char CONTROL_REPEAT_WHEN_FOUND_CHAR = '8';
    private static final char TRAILING_CHAR = '0';
    private static final int SOUNDEX_LENGTH = 4;
    private static final int SOUNDEX_MAPPER_LENGTH = 256;
    /**
     * Indexed directly by character value; both cases of each letter get the same code.
     */
    private static char[] SOUNDEX_MAPPER = new char[SOUNDEX_MAPPER_LENGTH];

    static {
        initSoundexMapper();
    }

    private static void setSoundexMapper(char ch, char to)
    {
        SOUNDEX_MAPPER[Character.toLowerCase(ch)] = to;
        SOUNDEX_MAPPER[Character.toUpperCase(ch)] = to;
    }

    private static void setSoundexMapper(String s, char to)
    {
        int length = s.length();
        for (int i=0; i<length; i++)
            setSoundexMapper(s.charAt(i), to);
    }

    private static void initSoundexMapper()
    {
        for (int i=0; i<SOUNDEX_MAPPER_LENGTH; i++)
            SOUNDEX_MAPPER[i] = CONTROL_DEFAULT_CHAR;

        setSoundexMapper("bfpv", '1');
        setSoundexMapper("cgjkqsxz", '2');
        setSoundexMapper("dt", '3');
        setSoundexMapper("l", '4');
        setSoundexMapper("mn", '5');
        setSoundexMapper("r", '6');

        setSoundexMapper("hw", CONTROL_REPEAT_WHEN_FOUND_CHAR);
    }

    @Override
    public String op(String item)
    {
        return soundex(item);
    }

    private static char soundexMap(char ch)
    {
        // Characters beyond the table, such as letters above Latin-1, count as unmapped.
        return ch >= 0 && ch < SOUNDEX_MAPPER_LENGTH ? SOUNDEX_MAPPER[ch] : CONTROL_DEFAULT_CHAR;
    }

    public static String soundex(String text)
    {
        if (text == null)
            return null;

        // Empty text keeps a space in place of the first letter.
        if (text.length() == 0)
            return " 000";

        StringBuilder sb = new StringBuilder(SOUNDEX_LENGTH);
        sb.append(Character.isLowerCase(text.charAt(0)) ? Character.toUpperCase(text.charAt(0)) : text.charAt(0));

        final int length = text.length();
        // Seeding with the first character's code stops a second letter with the same code from
        // being added: "Pfister" gives P236, not P123.
        char previousMappedCharacter = soundexMap(text.charAt(0));
        for (int i=1; i<length; i++) {
            char mapped = soundexMap(text.charAt(i));

            // 'h' and 'w' are skipped entirely; other unmapped characters separate repeated codes
            if (mapped != CONTROL_REPEAT_WHEN_FOUND_CHAR) {
                // Because 'h' and 'w' never update the previous code, equal codes on either side
                // of them merge ("Ashcraft" gives A261). Vowels do update it, so a code can repeat
                // across a vowel ("Tymczak" gives T522).
                if (mapped != CONTROL_DEFAULT_CHAR && mapped != previousMappedCharacter) {
                    sb.append(mapped);
                    if (sb.length() >= SOUNDEX_LENGTH)
                        break;
                }
                previousMappedCharacter = mapped;
            }
        }
         // Pad with trailing chars
        while (sb.length() < SOUNDEX_LENGTH)
            sb.append(TRAILING_CHAR);

        return sb.toString();
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
