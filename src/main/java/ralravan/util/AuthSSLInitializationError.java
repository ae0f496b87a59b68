/*
 * Error subclass with a no-argument and a message constructor, each passing straight to Error.
 */
package ralravan.util;

public class AuthSSLInitializationError extends Error{

	public AuthSSLInitializationError() {
        super();
    }

    public AuthSSLInitializationError(String message) {
        super(message);        
    }	
}
