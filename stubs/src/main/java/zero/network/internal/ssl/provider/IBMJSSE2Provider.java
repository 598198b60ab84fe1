/*
 * Stand-in for the zero web runtime's wrapper of a vendor JSSE provider that takes the protocol
 * name "SSL_TLS". No such provider is on this JVM, so nothing is ever of this type.
 */
package zero.network.internal.ssl.provider;

public final class IBMJSSE2Provider {

	private IBMJSSE2Provider() {
	}
}
