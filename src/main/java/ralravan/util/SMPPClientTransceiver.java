/*
 * Declares an empty class with no fields or methods.
 */
package ralravan.util;

public class SMPPClientTransceiver {
	
}
