/*
 * Stand-in for the zero web runtime's user service contract: the login check of the security
 * front and the principals of a signed-in user.
 */
package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

public interface UserService {

	Set<Principal> login(String name, String password) throws UserServiceException;

	Set<Principal> getUser(String userId) throws UserServiceException;
}
