/*
 * Helpers for checking passwords against a stored MD5 digest or plain text, reading DER-encoded
 * RSA keys, and decrypting RSA or DES ciphertext. Both decryption methods wrap any
 * GeneralSecurityException in a ZReportException. None of the methods keeps state, so they can be
 * called in any order.
 */
package org.soldatec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.soldatec.exception.ZReportException;

/**
 * 安全工具：MD5摘要、密钥读取与解密
 */
public class SecurityUtil {

	/**
	 * MD5摘要(UTF-8)，返回小写十六进制串
	 */
	public static String md5(String str) {
		return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 输入的密码与存的密码(md5摘要或明文)是否相符；存的是md5摘要时，摘要本身不能当密码
	 */
	public static boolean passwordMatches(String stored, String password) {
		// A stored value equal to the MD5 of the input always matches. Plain comparison runs only
		// when the stored value is not 32 hex digits. With md5("pw2") stored, pw2 matches, but
		// typing the digest itself fails both tests.
		return stored.equals(md5(password)) || !stored.matches("[0-9a-fA-F]{32}") && stored.equals(password);
	}

	/**
	 * 读取RSA密钥文件(DER编码)：type为0时为私钥(PKCS#8)，否则为公钥(X.509)
	 */
	public static Key loadKey(InputStream is, int type) throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		// Reads the whole stream without closing it, so the caller still owns it.
		byte[] b = IOUtils.toByteArray(is);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// Any type other than 0, for example 1, is read as a public key.
		if (type == 0) {
			return factory.generatePrivate(new PKCS8EncodedKeySpec(b));
		}
		return factory.generatePublic(new X509EncodedKeySpec(b));
	}

	/**
	 * RSA解密，按密钥长度分块解密
	 */
	public static byte[] decrypt(Key key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// The chunk size is the modulus length in bytes, rounded up. A 1024-bit key gives
			// (1024+7)/8 = 128, so 256 bytes of ciphertext are decrypted as two chunks.
			int block = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += block) {
				// The last chunk may be shorter than block. Each doFinal call resets the cipher,
				// so every chunk is decrypted on its own, and the plaintexts are joined in order.
				byte[] b = cipher.doFinal(data, i, Math.min(block, data.length - i));
				bos.write(b, 0, b.length);
			}
			return bos.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new ZReportException("解密失败", e);
		}
	}

	/**
	 * DES解密：data为Base64编码的密文，key取前8个字节
	 */
	public static byte[] des(String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// Only the first 8 UTF-8 bytes of key are used. A shorter key makes SecretKeySpec
			// throw IllegalArgumentException, which is not a GeneralSecurityException and so
			// passes the catch below.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES"));
			// data holds Base64 text as bytes and is decoded before decryption. doFinal strips the
			// PKCS5 padding.
			return cipher.doFinal(ByteCodeUtil.decodeFromBase64(data));
		} catch (GeneralSecurityException e) {
			throw new ZReportException("解密失败", e);
		}
	}
}
