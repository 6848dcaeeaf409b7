/*
 * Encodes ticket bytes with the JDK's standard Base64 alphabet and decodes them again, first
 * mending the '+' signs that a URL query turns into spaces.
 */
package com.dallanex.sso;

import java.util.Base64;

/**
 * ticket值的Base64编码，标准字母表
 */
public class Base64Util {

	/**
	 * 编码
	 * @param data 字节
	 * @return 编码后的字节
	 */
	public static byte[] encodeForUrl(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/**
	 * 解码，ticket未经编码放在url中，'+'会被当作空格传回
	 * @param value 编码后的字符串
	 * @return 解码后的字节
	 */
	public static byte[] decodeForUrl(String value) {
		// The standard alphabet has no space, so any space here can only be a lost '+'.
		return Base64.getDecoder().decode(value.replace(' ', '+'));
	}
}
