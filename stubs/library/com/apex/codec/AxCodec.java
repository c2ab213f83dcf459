// Stand-in for the maker's class com.apex.codec.AxCodec: the password encoding of the login
// protocol (the server stand-in decodes it the same way in reverse).
package com.apex.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AxCodec {

	/** Base64 of the password's UTF-8 bytes, each XORed with 0x5A; null gives "". */
	public static String encrptPwd(String pwd) {
		if (pwd == null) {
			return "";
		}
		byte[] b = pwd.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			b[i] ^= 0x5A;
		}
		return Base64.getEncoder().encodeToString(b);
	}
}
