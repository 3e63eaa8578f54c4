package com.welterex.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decoding of the passwords stored in the machine config (Base64 of the UTF-8 bytes).
 */
public class EncriptUtil {

    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
