// Stand-in for the MaskedEditText library's MaskedFormatter (not the real library, which is not
// served here): formats text to a mask where '#' takes one digit and every other character is
// written as it stands, e.g. "+7(9##)###-##-##" turns "1234567" into "+7(912)345-67".
package com.vicmikhailau.maskededittext;

public class MaskedFormatter {
    private static final char DIGIT = '#';

    private final String mask;

    public MaskedFormatter(String mask) {
        this.mask = mask;
    }

    /**
     * Takes the digits of value (mask characters standing where the mask puts them are skipped,
     * so formatted text formats to itself) and lays them into the mask. Literals are written up
     * to the last digit or as far as value already reached ("+7(9" stays "+7(9"); digits beyond
     * the mask are dropped.
     */
    public String formatString(String value) {
        StringBuilder digits = new StringBuilder();
        int m = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (m < mask.length() && mask.charAt(m) != DIGIT && mask.charAt(m) == c) {
                m++;
            } else if (Character.isDigit(c)) {
                digits.append(c);
                while (m < mask.length() && mask.charAt(m) != DIGIT) {
                    m++;
                }
                m++;
            }
        }
        StringBuilder out = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == DIGIT && d < digits.length()) {
                out.append(digits.charAt(d++));
            } else if (mask.charAt(i) != DIGIT && (d < digits.length() || i < m)) {
                out.append(mask.charAt(i));
            } else {
                break;
            }
        }
        return out.toString();
    }
}
