/*
 * Adds WS-Security to DOM documents through WSS4J: either a username token with a digested
 * password, or encryption of the body for a recipient alias followed by a signature over the
 * encrypted data. The static engine, crypto and last-seen keystore time are shared by all callers
 * and rebuilt lazily by check(). Every builder reads its key identifier type from
 * parameter.properties. Encrypted and signed results are canonicalized and reparsed before they
 * are returned.
 */
package com.norvono.dirigible.instrument.security;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.xml.XMLBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.message.WSSecEncrypt;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;

public class Communication
{
	public static final String CRYPTO_CONFIGURATION="crypto.properties";
	public static final String CRYPTO_PROVIDER="org.apache.ws.security.components.crypto.Merlin";
	
	public static final String CRYPTO_KEYSTORE_TYPE=
		                               "org.apache.ws.security.crypto.merlin.keystore.type";
	public static final String CRYPTO_KEYSTORE_PASSWORD=
		                          "org.apache.ws.security.crypto.merlin.keystore.password";
	/**
	 * signDocument reads the signing alias from crypto.properties under this key.
	 */
	public static final String CRYPTO_KEYSTORE_ALIAS=
		                              "org.apache.ws.security.crypto.merlin.keystore.alias";	
	public static final String CRYPTO_ALIAS_PASSWORD=
		                              "org.apache.ws.security.crypto.merlin.alias.password";
	
	/**
	 * The value under this key in parameter.properties goes through Integer.parseInt, so a missing
	 * or non-numeric entry throws before any header is built.
	 */
	public static final String KEY_IDENTIFIER_TYPE="KEY_IDENTIFIER_TYPE";
	/**
	 * Names the algorithm URI that getCanonicalizerDocument passes to Canonicalizer.getInstance.
	 */
	public static final String CANONICALIZATION_METHOD="CANONICALIZATION_METHOD";
	
	private static WSSecurityEngine securityEngine;	
	private static Crypto crypto;
	/**
	 * Holds the keystore file's modification time as of the last check(). It is compared against
	 * the file so that a rewritten keystore forces crypto to be rebuilt.
	 */
	private static long lastModifyTime;
	
	public static File getKeyStoreFile() throws Exception
	{
		return Parameter.getConfigurationFile("security",".keystore");
	}
		
	public static WSSecurityEngine getSecurityEngine() throws Exception
	{
		// Running check() first means a keystore changed on disk is reloaded before the engine is
		// handed out.
		check();
		return Communication.securityEngine;
	}
	
	public static Crypto getCrypto() throws Exception
	{
		check();
		return Communication.crypto;
	}
	
	
	/**
	 * 设置用户令牌
	 * 
	 * @param document 要设置身份验证标记的文档
	 * @param username 用户名
	 * @param password 密码
	 * @return 返回设置令牌后的文档
	 * @throws Exception
	 */
	public static Document setUsernameToken(Document document,String username,String password) 
	                                                                           throws Exception
	{	
		WSSecUsernameToken usernameToken=new WSSecUsernameToken();	
		usernameToken.setUserInfo(username,password);		
		usernameToken.setKeyIdentifierType(Integer.parseInt(Parameter.getStringItem(
						"systematism","conf",
		           		"parameter.properties",Communication.KEY_IDENTIFIER_TYPE)));
		// With the digest type, the token carries a hash built from the nonce, the created time
		// and the password. Because of that, the nonce and created time are added before build.
		usernameToken.setPasswordType(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");	
		usernameToken.addCreated();		
		usernameToken.addNonce();
		
		WSSecHeader secHeader=new WSSecHeader();
	    // Receivers that do not process the security header are not required to fault.
	    secHeader.setMustUnderstand(false);
	    secHeader.insertSecurityHeader(document);      
		return usernameToken.build(document,secHeader);
	}
	
	
	/**
	 * 数字签名和加密
	 * 
	 * @param document 要签名加密的文档
	 * @param alias 加密用的别名
	 * @return 返回签名加密后的文档
	 * @throws Exception
	 */
	public static Document signAndEncrypt(Document document,String alias) throws Exception
	{	
		// encryptDocument and signDocument read the static crypto field directly, so without this
		// call it could still be null on first use.
		Communication.check();
		
		// Encryption runs first because the signature part targets the EncryptedData element that
		// encryption produces.
		return Communication.signDocument(Communication.encryptDocument(document,alias));
	}
	
	
	/**
	 * 加密文档内容
	 * 
	 * @param document 要被加密的文档
	 * @param alias 加密用的别名
	 * @return 返回加密后的文档
	 * @throws Exception
	 */
	private static Document encryptDocument(Document document,String alias) throws Exception
	{
		WSSecEncrypt encryptBuilder=new WSSecEncrypt(); 
		// The alias selects the recipient certificate from crypto.
		encryptBuilder.setUserInfo(alias);		
		encryptBuilder.setKeyIdentifierType(Integer.parseInt(Parameter.getStringItem(
						"systematism","conf",
		           		"parameter.properties",Communication.KEY_IDENTIFIER_TYPE)));
		
		WSSecHeader secHeader=new WSSecHeader();           
	    secHeader.insertSecurityHeader(document);
	    
	    // The output is reparsed so that signDocument works on a fresh DOM built from canonical
	    // bytes.
	    return Communication.getCanonicalizerDocument(encryptBuilder.build(document,crypto,secHeader));
	}
	
	
	/**
	 * 对文档内容加数字签名
	 * 
	 * @param document 要被数字签名的文档
	 * @return 返回被数字签名的文档
	 * @throws Exception
	 */
	private static Document signDocument(Document document) throws Exception
	{
		WSSecSignature builder=new WSSecSignature(); 
		builder.setUserInfo(Parameter.getStringItem(null,"conf",
		      Communication.CRYPTO_CONFIGURATION,Communication.CRYPTO_KEYSTORE_ALIAS),
		      Mechanism.getProtectionAliasPassword()); 		
		builder.setKeyIdentifierType(Integer.parseInt(Parameter.getStringItem(
						"systematism","conf",
		           		"parameter.properties",Communication.KEY_IDENTIFIER_TYPE)));
		
		WSSecHeader secHeader=new WSSecHeader();           
	    secHeader.insertSecurityHeader(document);	   
	    
	    Vector<WSEncryptionPart> parts=new Vector<WSEncryptionPart>();	    
	    // Only the content of the EncryptedData element, in the XML Encryption namespace, is
	    // signed. A document with no such element cannot be signed this way.
	    WSEncryptionPart part=new WSEncryptionPart("EncryptedData",
	    		"http://www.w3.org/2001/04/xmlenc#","Content");	    
	    parts.add(part);
	    builder.setParts(parts);
	    
	    return Communication.getCanonicalizerDocument(builder.build(document,crypto,secHeader));
	}
	
	
	/**
	 * 获取标准化后的文档内容
	 * 
	 * @param document 要被标准化的文档
	 * @return 返回标准化后的文档
	 * @throws Exception
	 */
	private static Document getCanonicalizerDocument(Document document) throws Exception
	{
	    Canonicalizer c14n=Canonicalizer.getInstance(Parameter.getStringItem(
						"systematism","conf",
		           		"parameter.properties",Communication.CANONICALIZATION_METHOD));
	    //标准化后的document需要重新解析获得
	    byte[] canonicalMessage=c14n.canonicalizeSubtree(document);		    
	    
	    ByteArrayInputStream bais=new ByteArrayInputStream(canonicalMessage);
	    return XMLBase.build(bais);
	}
	
	
	/**
	 * 检查当前信任密钥存储是否有效，并初始化相应数据
	 * 
	 * @throws Exception
	 */
	public static void check() throws Exception
	{				
		File file=Communication.getKeyStoreFile();
		// A missing keystore file fails here, before any shared state is set up.
		if (file==null||(!file.exists()))
		{
			throw new Exception("The key store is not exist.");
		}	
		
		Mechanism.check();
		
		// One engine is created and then reused by all callers.
		if (Communication.securityEngine==null)
		{
			Communication.securityEngine=new WSSecurityEngine();
		}
		
		// crypto is rebuilt when it is absent or the file is newer than the recorded time. For
		// example, a recorded time of 1000 and a file time of 2000 trigger a reload, while equal
		// times keep the current object.
		if (Communication.crypto==null||(file.exists()&&
					       file.lastModified()>Communication.lastModifyTime))
		{
			Communication.crypto=CryptoFactory.getInstance(Communication.CRYPTO_PROVIDER,
				         Parameter.getConfiguration("conf",Communication.CRYPTO_CONFIGURATION));			
		}
		
		// The time is recorded after loading, so the next call compares against this load.
		if (file.exists())
		{
			Communication.lastModifyTime=file.lastModified();
		}
	}
}
