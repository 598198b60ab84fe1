/*
 * Stand-in for the zero web runtime's outbound connection failure.
 */
package zero.core.connection;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
