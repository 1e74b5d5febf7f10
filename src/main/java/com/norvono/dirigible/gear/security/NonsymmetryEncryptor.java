/*
 * Runs public/private key ciphers through the Java Cryptography Architecture, and can also
 * generate and hold a key pair. Each cipher operation has two overloads. The first takes encoded
 * key bytes, rebuilds the key through a KeyFactory for the named algorithm and provider, and
 * passes it to the second, which takes the key object. The second copies the input, builds a
 * Cipher from the padding transformation, gets a SecureRandom from
 * SecurityRandom.getSecureRandom(randomAlgorithm, digit, null) and finishes with one doFinal. The
 * cipher methods take their keys as arguments and never read the pair stored by generateKey or the
 * setters.
 */
package com.norvono.dirigible.gear.security;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;


public class NonsymmetryEncryptor {
    
    /**
     * One shared instance, created on the first getInstance call and returned by every later call.
     */
    private static NonsymmetryEncryptor encryptor = null;
    
    /**
     * The stored pair stays null until generateKey or a setter runs, and generateKey replaces both
     * keys together.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    
    public static NonsymmetryEncryptor getInstance(){
        if(encryptor==null)
            encryptor = new NonsymmetryEncryptor();
        return encryptor;
    }
    
    /**
     * digit is the key size given to the generator. random must really be a SecureRandom, or the
     * cast throws ClassCastException before any key is made.
     */
    public void generateKey(String algorithm, Provider provider
            , int digit, Random random) throws Exception{
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
        generator.initialize(digit, (SecureRandom)random);
        KeyPair keyPair = generator.genKeyPair();
        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();
    }
    
    /**
     * keyBytes must be an X.509-encoded public key, the form PublicKey.getEncoded gives for common
     * algorithms, or generatePublic throws.
     */
    public byte[] encrypt(byte[] plainTextBytes, byte[] keyBytes, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        return encrypt(plainTextBytes, publicKey, provider, algorithm, digit, padding, randomAlgorithm);
    }
    
    /**
     * padding is the full transformation name passed to Cipher.getInstance, and algorithm is not
     * used in this overload. digit only reaches SecurityRandom. The cipher reads a copy of the
     * input rather than the caller's array.
     */
    public byte[] encrypt(byte[] plainTextBytes, PublicKey publicKey, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        byte[] data = new byte[plainTextBytes.length];
        System.arraycopy(plainTextBytes, 0, data, 0, plainTextBytes.length);
        Cipher cipher = Cipher.getInstance(padding, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, (SecureRandom)random);
        return cipher.doFinal(data);
    }
    
    /**
     * Same steps as encrypt, but the cipher runs in ENCRYPT_MODE with a PKCS#8-encoded private
     * key. Its output is what signIn recovers with the matching public key.
     */
    public byte[] signFor(byte[] plainTextBytes, byte[] keyBytes, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        return signFor(plainTextBytes, privateKey, provider, algorithm, digit, padding, randomAlgorithm);
    }
    
    public byte[] signFor(byte[] plainTextBytes, PrivateKey privateKey, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        byte[] data = new byte[plainTextBytes.length];
        System.arraycopy(plainTextBytes, 0, data, 0, plainTextBytes.length);
        Cipher cipher = Cipher.getInstance(padding, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        cipher.init(Cipher.ENCRYPT_MODE, privateKey, (SecureRandom)random);
        return cipher.doFinal(data);
    }
    
    /**
     * Reverses encrypt. It needs the PKCS#8 private key that pairs with the public key used to
     * encrypt, and the same padding transformation.
     */
    public byte[] decrypt(byte[] cipherTextBytes, byte[] keyBytes, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        return decrypt(cipherTextBytes, privateKey, provider, algorithm, digit, padding, randomAlgorithm);
    }
    
    public byte[] decrypt(byte[] cipherTextBytes, PrivateKey privateKey, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        byte[] data = new byte[cipherTextBytes.length];
        System.arraycopy(cipherTextBytes, 0, data, 0, cipherTextBytes.length);
        Cipher cipher = Cipher.getInstance(padding, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        cipher.init(Cipher.DECRYPT_MODE, privateKey, (SecureRandom)random);
        return cipher.doFinal(data);
    }
    
    /**
     * Reverses signFor by decrypting with the X.509 public key that pairs with the signing private
     * key.
     */
    public byte[] signIn(byte[] cipherTextBytes, byte[] keyBytes, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        return signIn(cipherTextBytes, publicKey, provider, algorithm, digit, padding, randomAlgorithm);
    }
    
    public byte[] signIn(byte[] cipherTextBytes, PublicKey publicKey, Provider provider
            , String algorithm, int digit, String padding, String randomAlgorithm) throws Exception{
        byte[] data = new byte[cipherTextBytes.length];
        System.arraycopy(cipherTextBytes, 0, data, 0, cipherTextBytes.length);
        Cipher cipher = Cipher.getInstance(padding, provider);
        Random random = SecurityRandom.getSecureRandom(randomAlgorithm, digit, null);
        cipher.init(Cipher.DECRYPT_MODE, publicKey, (SecureRandom)random);
        return cipher.doFinal(data);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
    
}
