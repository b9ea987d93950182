package com.meldevel.cbs.sms;

/**
 * The GSM 03.38 default alphabet.
 */
public class Gsm0338 {

    /**
     * The basic character set, without the escape to the extension table.
     */
    private static final String BASIC_CHARACTERS = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    /**
     * True when every character of the text is in the basic character set.
     */
    public static boolean isBasicEncodeable(String text) {
        return text.chars().allMatch(c -> BASIC_CHARACTERS.indexOf(c) >= 0);
    }
}
