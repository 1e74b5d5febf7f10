package com.norvono.dirigible.instrument.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;

/**
 * Static access to the one keystore file shared with Communication; every public call reloads it
 * if needed and writers save the whole store back.
 */
public abstract class Encryptor
{
	/**
	 * Loaded once and reused until the file's modification time moves past lastModifyTime.
	 */
	private static KeyStore keyStore;
	private static long lastModifyTime;
	
	public static File getKeyStoreFile() throws Exception
	{
		return Communication.getKeyStoreFile();
	}
	
	
	/**
	 * 检查当前信任密钥存储是否有效，并初始化相应数据
	 * 
	 * @param password 存储的密码
	 * @throws Exception
	 */
	protected static void check(char[] password) throws Exception
	{		
		File file=Encryptor.getKeyStoreFile();
		if (file==null||(!file.exists()))
		{
			throw new Exception("The key store is not exist.");
		}
		
		// Reloading discards all in-memory entries and replaces them with the file's contents; the
		// password given here is the one used to open the file.
		if ((Encryptor.keyStore==null)||(file.exists()&&
				                   file.lastModified()>Encryptor.lastModifyTime))
		{
			// Uses the platform default keystore type, so the file must be in that format.
			Encryptor.keyStore=KeyStore.getInstance(KeyStore.getDefaultType());
			
			FileInputStream fis=null;
			try
			{	
				fis=new FileInputStream(file);
				
		        // The store password is checked by load, so a wrong password fails here.
		        Encryptor.keyStore.load(new BufferedInputStream(fis),password);
			}
			finally
			{
				if (fis!=null)
				{
					fis.close();
				}
			}
		}
		
		if (file.exists())
		{
			// The stamp is taken after loading; saving through saveKeyStoreFile moves the file
			// time forward, so the next call reloads what was written.
			Encryptor.lastModifyTime=file.lastModified();
		}
	}
	
	
	/**
	 * 把密钥存入信任密钥存储
	 * 
	 * @param password 存储密码
	 * @param alias 关联名
	 * @param keyPassword 关联密码
	 * @param secretKey 秘密密钥对象
	 * @throws Exception
	 */
	public static void setSecretKey(char[] password,String alias,
			                        char[] keyPassword,SecretKey secretKey) throws Exception
	{	
		Encryptor.check(password);
				
		KeyStore.SecretKeyEntry keyEntry=new KeyStore.SecretKeyEntry(secretKey);		    
	    Encryptor.keyStore.setEntry(alias,keyEntry,
	    	     new KeyStore.PasswordProtection(keyPassword));
	    
	    // Each write persists the entire store at once, so every mutation is followed by a save.
	    Encryptor.saveKeyStoreFile(password);
	}
	
	
	/**
	 * 从信任密钥存储中提取出秘密密钥
	 * 
	 * @param password 存储密码
	 * @param alias 关联名
	 * @param keyPassword 关联密码
	 * @return 返回秘密密钥
	 * @throws Exception
	 */
	public static SecretKey getSecretKey(char[] password,
			                                     String alias,char[] keyPassword) throws Exception
	{
		Encryptor.check(password);
		
		// The cast requires the alias to hold a secret-key entry; any other entry type fails with
		// a ClassCastException.
		KeyStore.SecretKeyEntry keyEntry=(KeyStore.SecretKeyEntry)
                           Encryptor.keyStore.getEntry(alias,new KeyStore.PasswordProtection(keyPassword));
		return keyEntry.getSecretKey();
	}
	
	
	/**
	 * 从信任密钥存储的证书中提取出密钥
	 * 
	 * @param password 存储密码
	 * @param alias 关联名，此别名对应的相关密钥是公钥，且是不带关联密码的
	 * @return 返回公钥对象
	 * @throws Exception
	 */
	public static PublicKey getPublicKey(char[] password, String alias) throws Exception
	{
		Encryptor.check(password);
		
		PublicKey publicKey = Encryptor.keyStore.getCertificate(alias).getPublicKey();
		
		return publicKey;
	}
	
	
	/**
	 * 把密钥存入信任密钥存储
	 * 
	 * @param password 存储密码
	 * @param alias 关联名，此别名对应的相关密钥是私钥，且是带关联密码的
	 * @param keyPassword 关联密码
	 * @param privateKey 私钥对象
	 * @throws Exception
	 */
	public static void setPrivateKey(char[] password,String alias,
            char[] keyPassword,PrivateKey privateKey) throws Exception
	{
		Encryptor.check(password);
		
		// Reuses the chain already stored under this alias, so the alias must already hold a key
		// entry with certificates.
		Certificate[] certificateChain=Encryptor.keyStore.getCertificateChain(alias);
		
		KeyStore.PrivateKeyEntry keyEntry=new KeyStore.PrivateKeyEntry(privateKey,certificateChain);
		Encryptor.keyStore.setEntry(alias,keyEntry,new KeyStore.PasswordProtection(keyPassword));
		
		Encryptor.saveKeyStoreFile(password);
	}
	
	
	/**
	 * 从信任密钥存储中提取出私钥
	 * 
	 * @param password 存储密码
	 * @param alias 关联名
	 * @param keyPassword 关联密码
	 * @return 返回私钥对象
	 * @throws Exception
	 */
	public static PrivateKey getPrivateKey(char[] password,String alias,
			                                char[] keyPassword) throws Exception
	{
		Encryptor.check(password);
		
		KeyStore.PrivateKeyEntry keyEntry=null;
		// A null key password means the entry is read without protection parameters.
		if (keyPassword==null)
		{
			keyEntry=(KeyStore.PrivateKeyEntry)Encryptor.keyStore.getEntry(alias,null);
		}
		else
		{
			keyEntry=(KeyStore.PrivateKeyEntry)Encryptor.keyStore.getEntry(alias,
					                                   new KeyStore.PasswordProtection(keyPassword));
		}
		
		return keyEntry.getPrivateKey();
	}
	
	
	/**
	 * 从信任密钥存储中提取出证书
	 * 
	 * @param password 存储密码
	 * @param alias 证书别名
	 * @return 返回证书对象
	 * @throws Exception
	 */
	public static Certificate getCertificate(char[] password, String alias) throws Exception
	{
		Encryptor.check(password);
		
		Certificate certificate = Encryptor.keyStore.getCertificate(alias);
		
		return certificate;
	}
	
	
	/**
	 * 把证书信息存入信任密钥存储
	 * 
	 * @param password 存储密码
	 * @param alias 证书别名
	 * @param certificate 证书对象
	 * @throws Exception
	 */
	public static void setTrustedCertificate(char[] password,String alias,
			                              Certificate certificate) throws Exception
	{
		Encryptor.check(password);
		
		Encryptor.keyStore.setCertificateEntry(alias,certificate);
		
		Encryptor.saveKeyStoreFile(password);
	}
	
	
	/**
	 * 从信任密钥存储中提取出证书
	 * 
	 * @param password 存储密码
	 * @param alias 证书别名
	 * @return 返回证书对象
	 * @throws Exception
	 */
	public static Certificate getTrustedCertificate(char[] password,String alias) throws Exception
	{
		Encryptor.check(password);
		
		return Encryptor.keyStore.getCertificate(alias);
	}
	
	
	/**
	 * 检测符合别名要求的密钥是否存在
	 * 
	 * @param password 信任密钥存储的密码
	 * @param alias 别名
	 * @return 如果存在返回true，否则返回false
	 * @throws Exception
	 */
	public static boolean isExist(char[] password,String alias) throws Exception
	{
		Encryptor.check(password);
		
		return Encryptor.keyStore.containsAlias(alias);
	}
	
	
	/**
	 * 设置信任密钥存储的密码
	 * 
	 * @param password 信任密钥存储的密码
	 * @param newPassword 要设置成的新密码
	 * @throws Exception
	 */
	public static void setPassword(char[] password,char[] newPassword) throws Exception
	{
		Encryptor.check(password);
		
		// Writes the store encrypted under the new password; later calls must pass newPassword
		// whenever the file is reloaded.
		Encryptor.saveKeyStoreFile(newPassword);
	}
	
	
	/**
	 * 从信任密钥存储中删除条目
	 * 
	 * @param password 信任密钥存储的密码
	 * @param alias 条目的别名
	 */
	public static void removeItem(char[] password,String alias) throws Exception
	{
		Encryptor.check(password);
		
		//如果存在则删除
		if (Encryptor.keyStore.containsAlias(alias))
		{
			Encryptor.keyStore.deleteEntry(alias);
		}
		
		Encryptor.saveKeyStoreFile(password);
	}
	
	
	/**
	 * 把信任密钥存储保存到文件中
	 * 
	 * @param password 信任密钥存储的密码
	 * @throws Exception
	 */
	private static void saveKeyStoreFile(char[] password) throws Exception
	{
		File file=Encryptor.getKeyStoreFile();
		// Saving never creates the file; it must already exist.
		if (file==null||(!file.exists()))
		{
			throw new Exception("The key store is not exist.");
		}
		
		FileOutputStream fos=null;
		try
		{
			// Opening the stream truncates the file, and the whole store is rewritten from memory.
			fos=new FileOutputStream(file);
			
	        Encryptor.keyStore.store(new BufferedOutputStream(fos),password);
		}
		finally
		{
			if (fos!=null)
			{
				fos.close();
			}
		}
	}
}
