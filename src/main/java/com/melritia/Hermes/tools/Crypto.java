/*
 * Wraps JCE calls for AES in CBC mode with PKCS7 padding, and for SHA-256 hashing. Each method
 * catches any exception, prints its stack trace and returns null, so callers must check for null
 * rather than catch. Encryption and decryption need the same key and IV for a round trip to
 * succeed.
 */
package com.melritia.Hermes.tools;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	static public byte[] encryptAes(byte[] unencryptedBytes, byte[] keyBytes, byte[] ivBytes)
    {
    	if (unencryptedBytes == null)
    		return null;
    	
    	byte[] encryptedBytes = null;
        try
        {
        	SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // A key that is not 16, 24 or 32 bytes long, or an IV that is not 16 bytes long, makes
            // init throw, so the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
            encryptedBytes = cipher.doFinal(unencryptedBytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return encryptedBytes;
    }

    static public byte[] decryptAes(byte[] encryptedBytes, byte[] keyBytes, byte[] ivBytes)
    {
    	if (encryptedBytes == null)
    		return null;
    	
    	byte[] decryptedBytes = null;
        try
        {
        	SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Decryption must be given the same key bytes and IV that were used to encrypt.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
            decryptedBytes = cipher.doFinal(encryptedBytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return decryptedBytes;
    }
    
    static public byte[] getSha256(byte[] data)
    {
    	byte[] sha256 = null;
        try
        {
        	MessageDigest digest = MessageDigest.getInstance("SHA-256");
        	// A successful digest is 32 bytes long whatever the input length.
        	sha256 = digest.digest(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sha256;
    }
}
