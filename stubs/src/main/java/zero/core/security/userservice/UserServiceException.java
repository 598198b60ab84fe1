/*
 * Stand-in for the zero web runtime's user service failure.
 */
package zero.core.security.userservice;

public class UserServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserServiceException(String message) {
		super(message);
	}

	public UserServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
