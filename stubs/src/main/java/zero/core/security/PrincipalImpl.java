/*
 * Stand-in for the zero web runtime's user principal: a named principal.
 */
package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

public class PrincipalImpl implements Principal, Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;

	public PrincipalImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && String.valueOf(name).equals(String.valueOf(((PrincipalImpl) o).name));
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
