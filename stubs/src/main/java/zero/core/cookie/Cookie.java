/*
 * Stand-in for the zero web runtime's cookie value.
 */
package zero.core.cookie;

public class Cookie {

	private final String name;
	private final String value;
	private int maxAge = -1;
	private String path;
	private boolean secure;

	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public int getMaxAge() { return maxAge; }
	public void setMaxAge(int maxAge) { this.maxAge = maxAge; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public boolean getSecure() { return secure; }
	public void setSecure(boolean secure) { this.secure = secure; }
}
