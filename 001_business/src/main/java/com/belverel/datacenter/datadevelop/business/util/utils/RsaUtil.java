/*
 * Decrypts Base64 RSA ciphertext with a Base64 PKCS#8 private key and decodes the resulting bytes
 * as UTF-8 text.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 工具类，密文与密钥均为 Base64
 */
public class RsaUtil {

    private static final String RSA = "RSA";

    /**
     * 私钥解密
     * @param cipherText Base64 密文
     * @param privateKey Base64 PKCS8 私钥
     * @return 明文
     */
    public static String privateDecrypt(String cipherText, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance(RSA)
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            // The bare "RSA" transformation takes the provider's default mode and padding, so the
            // ciphertext must have been produced with the matching padding.
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, whether bad Base64, a bad key or bad padding, is rethrown as an
            // unchecked IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("RSA解密失败", e);
        }
    }
}
