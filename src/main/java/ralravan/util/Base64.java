package ralravan.util;

/**
 * Base64 text for Encrypt and RealTimeChargingClient, handed on to java.util.Base64 (no line
 * breaks).
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
