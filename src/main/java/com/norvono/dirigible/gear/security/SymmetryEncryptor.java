/*
 * Static helpers for secret-key ciphers. encrypt and decrypt wrap raw key bytes in a SecretKeySpec
 * for the named algorithm and run a Cipher built from the padding transformation, seeded with a
 * SecureRandom from SecurityRandom. getSecretKey generates a new key, and its getEncoded bytes are
 * the form the other two methods take.
 */
package com.norvono.dirigible.gear.security;

import com.norvono.dirigible.gear.file.DailyLogger;

import java.security.Provider;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;


public class SymmetryEncryptor {
    
    public static byte[] encrypt(byte[] plainTextBytes, byte[] secretKeyBytes, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        byte[] data = new byte[plainTextBytes.length];
        System.arraycopy(plainTextBytes, 0, data, 0, plainTextBytes.length);
        // The key bytes must have a length the algorithm accepts, for example 16 bytes for a
        // 128-bit AES key, or cipher.init throws.
        SecretKeySpec key = new SecretKeySpec(secretKeyBytes, algorithm);
        Cipher cipher = Cipher.getInstance(padding, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        cipher.init(Cipher.ENCRYPT_MODE, key, (SecureRandom)random);
        return cipher.doFinal(data);
    }
    
    public static byte[] decrypt(byte[] cipherTextBytes, byte[] secretKeyBytes, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        // Before decrypting, writes the cipher text decoded as UTF-8 and the cipher settings to
        // the debug log.
        DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL,new String(cipherTextBytes,"UTF-8")+":"+algorithm+":"+digit+":"+padding+":"+randomAlgorithm);
        byte[] data = new byte[cipherTextBytes.length];
        System.arraycopy(cipherTextBytes, 0, data, 0, cipherTextBytes.length);
        SecretKeySpec key = new SecretKeySpec(secretKeyBytes, algorithm);
        Cipher cipher = Cipher.getInstance(padding, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        cipher.init(Cipher.DECRYPT_MODE, key, (SecureRandom)random);
        return cipher.doFinal(data);
    }
    
    public static SecretKey getSecretKey(String algorithm, Provider provider
          , int digit, String randomAlgorithm) throws Exception{
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        // digit is the key size in bits. The same value also goes to SecurityRandom.
        generator.init(digit, (SecureRandom)random);
        return generator.generateKey();
    }
}
