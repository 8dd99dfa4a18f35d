package com.alrero.lotus;

import java.util.Base64;

/**
 * Decodes the Base64 values that file lists carry for encoded paths and names.
 */
public final class Base64Decoder {
	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
