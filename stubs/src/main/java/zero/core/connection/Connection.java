/*
 * Stand-in for the zero web runtime's outbound connection type. The console sends its requests
 * through its own HttpClient code and uses only the operation names from here.
 */
package zero.core.connection;

public class Connection {

	public enum Operation {
		GET, POST, PUT, DELETE, HEAD
	}
}
