/*
 * Converts between byte arrays and hexadecimal text, writing two upper-case digits per byte and
 * reading two characters per byte.
 */
package com.solmeno.id2.utils;

/*
 * 十六进制字符串与字节数组转换
 */
public class StringUtils {

	/**
	 * 把字节数组转换成16进制字符串
	 * 
	 * @param buf
	 * @return
	 */
	public static String parseByte2HexStr(byte buf[]) {
		StringBuffer sb = new StringBuffer();
		for (Integer index = 0; index < buf.length; index++) {
			// Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff", and a value
			// under 16 such as 10 gives "a", which is then padded to "0A".
			String hex = Integer.toHexString(buf[index] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 把16进制字符串转换成字节数组
	 * 
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] parseHexStr2Byte(String hexString) {
		if (hexString.length() < 1)
			return null;
		// Odd-length input drops its last character: "ABC" gives one byte. Empty input returns
		// null, and a non-hex character makes parseInt throw NumberFormatException.
		byte[] result = new byte[hexString.length() / 2];
		for (Integer i = 0; i < hexString.length() / 2; i++) {
			Integer high = Integer.parseInt(
					hexString.substring(i * 2, i * 2 + 1), 16);
			Integer low = Integer.parseInt(
					hexString.substring(i * 2 + 1, i * 2 + 2), 16);
			// For "FF", high 15 and low 15 give 255, which the cast to byte stores as -1.
			result[i] = (byte) (high * 16 + low);
		}
		return result;
	}

}
