/*
 * Stand-in for the zero web runtime's HTTP content-coding names.
 */
package zero.network.vendor.http.channel.values;

public enum ContentEncodingValues {
	IDENTITY("identity"), GZIP("gzip"), DEFLATE("deflate");

	private final String name;

	ContentEncodingValues(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
