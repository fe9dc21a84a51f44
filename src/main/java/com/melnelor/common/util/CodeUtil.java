package com.melnelor.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CodeUtil {

    /**
     * The fixed AES-256 key: the same text always gives the same output.
     */
    private static final byte[] AES_KEY = "orup-rpc-aes256-fixed-key-32byte".getBytes(StandardCharsets.UTF_8);

    /**
     * AES-256 (ECB, PKCS5 padding) of the text, as Base64; null gives null.
     */
    public static String aes256(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
