/*
 * Hashes text to an MD5 digest and returns it as lowercase hexadecimal.
 */
package com.sytenix.janussdk.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SdkMd5Utils {

    /**
     * @return UTF-8 文本的 MD5，32 位小写十六进制
     */
    public static String md5Encode(String str) {
        try {
            // A null str throws NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // The signum of 1 keeps the digest positive, and %032x pads with leading zeros, so a
            // digest starting with byte 0x0a still prints as "0a…" with all 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is among the algorithms every Java platform must provide, so this branch is not
            // expected to run.
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
    }
}
