/*
 * Stand-in for the zero web runtime's active content filter failure.
 */
package zero.acf;

public class ACFException extends Exception {

	private static final long serialVersionUID = 1L;

	public ACFException(String message, Throwable cause) {
		super(message, cause);
	}
}
