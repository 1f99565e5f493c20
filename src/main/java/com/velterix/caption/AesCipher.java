package com.velterix.caption;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC text cipher for preferences; key and iv are MD5 digests of the given strings
public class AesCipher {
	private final SecretKeySpec key;
	private final IvParameterSpec iv, zeroIv = new IvParameterSpec (new byte [16]);
	
	public AesCipher (String key, String iv) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance ("MD5");
		this.key = new SecretKeySpec (md5.digest (key.getBytes ("UTF-8")), "AES");
		this.iv = new IvParameterSpec (md5.digest (iv.getBytes ("UTF-8")));
	}
	
	private Cipher cipher (int mode, IvParameterSpec spec) throws Exception {
		Cipher cipher = Cipher.getInstance ("AES/CBC/PKCS5Padding");
		cipher.init (mode, key, spec);
		return cipher;
	}
	
	public String encrypt (String text) throws Exception {
		return Base64.encodeToString (cipher (Cipher.ENCRYPT_MODE, iv).doFinal (text.getBytes ("UTF-8")), Base64.NO_WRAP);
	}
	
	// the same text always gives the same result, so it can name a preference
	public String encryptZeroIv (String text) throws Exception {
		return Base64.encodeToString (cipher (Cipher.ENCRYPT_MODE, zeroIv).doFinal (text.getBytes ("UTF-8")), Base64.NO_WRAP);
	}
	
	public String decrypt (String text) throws Exception {
		return new String (cipher (Cipher.DECRYPT_MODE, iv).doFinal (Base64.decode (text, Base64.NO_WRAP)), "UTF-8");
	}
}
