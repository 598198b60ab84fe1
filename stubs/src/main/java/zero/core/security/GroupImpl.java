/*
 * Stand-in for the zero web runtime's group principal: a named principal that stands for a group.
 */
package zero.core.security;

public class GroupImpl extends PrincipalImpl {

	private static final long serialVersionUID = 1L;

	public GroupImpl(String name) {
		super(name);
	}
}
