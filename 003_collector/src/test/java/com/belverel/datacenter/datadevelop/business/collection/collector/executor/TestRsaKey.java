/*
 * Generates one RSA key pair when the class loads and shares it across every test in the JVM. The
 * Base64 private key that privateKey hands out can therefore decrypt any password that encrypt
 * produced earlier.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * 测试用 RSA 密钥对：私钥给 ExecutorFactory 的 rsa.datasource.private_key，公钥加密数据源密码
 */
public class TestRsaKey {

    /**
     * A static initializer sets this once, so privateKey and encrypt always use the same pair. A
     * generation failure surfaces as ExceptionInInitializerError on first use of the class.
     */
    private static final KeyPair KEY_PAIR = keyPair();

    public static String privateKey() {
        // getEncoded gives the PKCS#8 bytes of the key, which are Base64 encoded into one string.
        return Base64.getEncoder().encodeToString(KEY_PAIR.getPrivate().getEncoded());
    }

    public static String encrypt(String password) {
        try {
            // Plain "RSA" takes the provider's default mode and padding, and the decrypting side
            // must use the same ones.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, KEY_PAIR.getPublic());
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
