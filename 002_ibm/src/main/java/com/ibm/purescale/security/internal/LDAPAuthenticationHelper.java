/*
 * Wraps JNDI LDAP calls: it builds a directory context from the configured provider URL and bind
 * credentials, and finds a user's DN with a subtree search. It then rebinds as that DN to check a
 * password, replaces passwords, and reads groups and their members. Callers get a context from
 * initializeContext and pass it to the other methods; only isGroupNameExist opens and closes its
 * own. The constructor sets the configuration fields, and initializeContext may fill in the
 * factory class. Search filters come from the configured patterns through MessageFormat, so an
 * apostrophe in a pattern acts as a quote character.
 */
package com.ibm.purescale.security.internal;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.utils.XOREncoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LDAP Authentication Helper
 * 
 */
public class LDAPAuthenticationHelper {
	/**
	 * Also used as the logger name.
	 */
	private static final String CLASS_NAME = LDAPAuthenticationHelper.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	
	/**
	 * Default initial context factory class
	 */
	private static String DEFAULT_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	/**
	 * Search the group in LDAP by using this pattern.
	 */
	private static String DEFAULT_GROUP_SEARCH_PATTERN = "(&(cn={0})(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=group)))";
	
	/**
	 * Provide the user group search filter that is used to obtain a list of groups that the user is a member of. 
	 */
	private static String DEFAULT_USER_GROUP_SEARCH_PATTERN = "(|(&(objectclass=groupOfNames)(member={0}))(&(objectclass=groupOfUniqueNames)(uniqueMember={0}))(&(objectclass=group)(member={0})))";
	
	/**
	 * Default security authentication method
	 */
	private static String DEFAULT_SECURITY_AUTH = "simple";
	
	/**
	 * initializeContext asks for this attribute as binary, so authenticate can cast its value to
	 * byte[].
	 */
	private static final String OBJECT_GUID = "objectGUID";
	
	/** Provider URL */
	private String providerURL = null;
	/** Initial Context Factory */
	private String factoryClass = null;
	/** Base Distinguished name */
	private String baseDN = null;
	
	/**
	 * Root of every group search. findGroups throws when it is null or empty; the other group
	 * methods skip the search only when it is null.
	 */
	private String groupBaseDN = null;
	/** User pattern */
	private String userPattern = null;
	
	/**
	 * MessageFormat pattern whose {0} receives the group name; set to DEFAULT_GROUP_SEARCH_PATTERN
	 * when the given one is null or empty.
	 */
	private String grpPattern = null;
	
	/**
	 * MessageFormat pattern whose {0} receives the escaped user DN in getUserGroupMembers.
	 */
	private String userGrpPattern = null;
	/** bind Distinguished Name */
	private String bindDN = null;
	/** Bind credential */
	private String bindPassword = null;
	
	/** LDAP Security authetication method */
	private String securityAuth = null;
	
	/**
	 * Compared with returnType in findGroups: 0 selects cn values, and any other value selects
	 * DNs.
	 */
	private int RETURN_ID=0; 

	/**
	 * Read first by authenticate and findUserIdByUserDN, which fall back to other attributes only
	 * when it is absent.
	 */
	private static final String UID = "uid";
	
	/** SSL Context Factory class */
	private String socketFactoryClass = null;


	/**
	 * constructor
	 * 
	 */
	public LDAPAuthenticationHelper(String _providerURL, String _factoryClass,
			String _baseDN,String _groupBaseDN, String _userPattern, String _grpPattern,  String _userGrpPattern, String _bindDN, String _bindPassword,
			String _securityAuth, String _socketFactoryClass) {
		// Null or empty group patterns and auth method fall back to defaults here, but the default
		// factory class is applied only in initializeContext. The bind password is stored as given
		// and decoded each time a context is built.
		providerURL = _providerURL;
		factoryClass = _factoryClass;
		baseDN = _baseDN;
		groupBaseDN=_groupBaseDN;
		userPattern = _userPattern;		
		if(_grpPattern == null || _grpPattern.equals(""))
			grpPattern=DEFAULT_GROUP_SEARCH_PATTERN;
		else
			grpPattern=_grpPattern;
		
		if(_userGrpPattern == null || _userGrpPattern.equals(""))
			userGrpPattern=DEFAULT_USER_GROUP_SEARCH_PATTERN;
		else
			userGrpPattern=_userGrpPattern;
		
		
		bindDN = _bindDN;
		bindPassword = _bindPassword;
		securityAuth = _securityAuth;
		if (securityAuth == null || securityAuth.length() == 0)
			securityAuth = DEFAULT_SECURITY_AUTH;
		socketFactoryClass = _socketFactoryClass;
	}

	/**
	 * Create an LDAP Directory Context, bound with the configured bind
	 * credentials when they are present and unauthenticated otherwise.
	 * 
	 * @return DirContext
	 * @throws NamingException
	 */
	public DirContext initializeContext() throws NamingException {

		// Authentication starts as "none" and is replaced only when a bind DN and a decoded
		// password are both present, so either one missing yields an anonymous context.
		Hashtable<String, String> environment = new Hashtable<String, String>();

		if (factoryClass == null || factoryClass.length() == 0)
			factoryClass = DEFAULT_INITIAL_CONTEXT_FACTORY;

		environment.put(Context.INITIAL_CONTEXT_FACTORY, factoryClass);
		environment.put(Context.SECURITY_AUTHENTICATION, "none");
		environment.put(Context.PROVIDER_URL, providerURL);
		
		// Tells the provider to return objectGUID values as byte arrays instead of strings.
		environment.put("java.naming.ldap.attributes.binary", OBJECT_GUID);

		// XOREncoder.decode turns the stored value into the plain password handed to JNDI.
		String tmpPassword = XOREncoder.decode(bindPassword);

		if (bindDN != null && tmpPassword != null) {
			
			environment.put(Context.SECURITY_AUTHENTICATION, securityAuth);
			environment.put(Context.SECURITY_PRINCIPAL, bindDN);
			environment.put(Context.SECURITY_CREDENTIALS, tmpPassword);		
		}

		// The socket factory is set only for ldaps URLs, matched in any letter case. providerURL
		// must be non-null whenever a socket factory is configured, or toUpperCase throws.
		if (socketFactoryClass != null
				&& providerURL.toUpperCase().startsWith("LDAPS://")) {
			environment.put("java.naming.ldap.factory.socket", socketFactoryClass);
		}

		// The context class loader is switched to this class's loader while InitialDirContext is
		// built, so the factory classes named in the environment are loaded from it. The finally
		// block restores the caller's loader even when creation fails.
		ClassLoader currentCL = Thread.currentThread()
				.getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(LDAPAuthenticationHelper.class.getClassLoader());

			return new InitialDirContext(environment);
		} finally {
			Thread.currentThread().setContextClassLoader(currentCL);
		}
	}

	/**
	 * Authenticate the user against the LDAP repository
	 * 
	 * @param context
	 * @param user
	 *            UID
	 * @param password
	 * @return the user DN, followed by "UID=" or "objectGUID=" when available; null if the user is not found
	 * @throws NamingException
	 */
	public String[] authenticate(DirContext context, String user, String password)
			throws NamingException {
		
		// An unknown user yields null, not an exception, so callers must tell "not found" apart
		// from a failed bind.
		String userDistinguishedName = search(context, user);
		
		if (userDistinguishedName == null) {
			return null;
		}

		String tmpPassword = XOREncoder.decode(password);
		// A null or empty password is refused before any bind. A simple bind with a DN and an
		// empty password is an unauthenticated bind, which a server may accept.
		if (tmpPassword == null || tmpPassword.length() == 0) {
			throw new AuthenticationException();
		}

		// These calls change the caller's context, so after this method returns it stays bound as
		// the user, not as the configured bind DN.
		context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
		context.addToEnvironment(Context.SECURITY_PRINCIPAL, userDistinguishedName);
		context.addToEnvironment(Context.SECURITY_CREDENTIALS,
				tmpPassword);
		
		// Any read on the context makes the provider bind with the new credentials, so a wrong
		// password fails here with AuthenticationException.
		context.getAttributes("", null);
		DirContext dirCtx = (DirContext)context.lookup(userDistinguishedName);		
        // The user entry is closed in finally, even when reading its attributes fails.
        Attributes attributes1;
        try {
        	attributes1 = dirCtx.getAttributes("");
        } finally {
        	dirCtx.close();
        }
        // uid is preferred. Without it, objectGUID gives a name-based UUID of the raw bytes
        // through nameUUIDFromBytes, not the GUID's own byte layout. For example, uid "alice"
        // gives {dn, "UID=alice"}; with neither attribute the array has only the DN.
        Attribute attribute = attributes1.get(UID);
        
        if (attribute != null) {       	
        	String thisUID = (String)attribute.get();
			return new String[] {userDistinguishedName, "UID=" + thisUID};
        }else{
	        attribute = attributes1.get(OBJECT_GUID);    
	        if(attribute != null){
	        	byte[] thisGUID = (byte[])attribute.get();									
				return new String[] {userDistinguishedName, "objectGUID=" + UUID.nameUUIDFromBytes(thisGUID)}; 
	        } else{
	        	return new String[] {userDistinguishedName};
	        }      	
        }
        
        		
	}
	
	/**
	 * Replace the password of the given user.
	 * 
	 * @param context
	 * @param user
	 * @param password
	 * @return false if the user is not found, otherwise true
	 * @throws NamingException
	 */
	public boolean setPassword(DirContext context, String user, String password)
			throws NamingException {
		
		// The user is found through search, so the same escaping and first-match rule apply here.
		String userDistinguishedName = search(context, user);
		
		if (userDistinguishedName == null) {
			return false;
		}
	
		
		// A single REPLACE sets userpassword to the decoded password, removing any old values in
		// the same step.
		ModificationItem[] mods = new ModificationItem[1];
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
				"userpassword", XOREncoder.decode(password)));
		context.modifyAttributes(userDistinguishedName, mods);

		
		return true;
	}
	
	/**
	 * Finds the full DN of the first entry under baseDN that matches userPattern, with the escaped
	 * userid in place of {0}; later matches are ignored. For example, pattern "(uid={0})" with
	 * userid "a*b" gives the filter "(uid=a\2ab)". It returns null when nothing matches, and the
	 * search gives up after 5000 ms.
	 */
	public String search(DirContext context, String userid) throws NamingException {

		int scope = SearchControls.SUBTREE_SCOPE;
		
		// Create the search controls
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(scope);
		// Set the constraints to not wait forever
		constraints.setTimeLimit(5000);
		// Specify the only attribute to return

		constraints.setReturningAttributes(new String[] { "dn" });

		NamingEnumeration<SearchResult> results = null;

		//Searching an entry
		results = context.search(baseDN, MessageFormat.format(userPattern, escapeFilterValue(userid)) ,
				constraints);

		if (!results.hasMore()) {
			return null;// not found
		}

		// getNameInNamespace returns the absolute DN, not one relative to baseDN, which is what
		// the bind and lookup calls need.
		return results.next().getNameInNamespace().trim();
	
	}

	/**
	 * Escape the special characters of an LDAP search filter value (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged. Each character is handled once, so the backslashes added
		// for one character are never escaped again. For example, "(admin*)" becomes
		// "\28admin\2a\29".
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Get the user Id value of the entry, specified by the given Unique ID.
	 * The user Id attribute is taken from the user pattern.
	 * 
	 * @param uniqueID
	 * @param context
	 * @return value of user Id of the entry, specified by the given Unique ID
	 * @throws NamingException
	 */
	public String getKey(String uniqueID, DirContext context) throws NamingException {
		
		// The attribute name comes from userPattern: the text before "={0}", after its last "(".
		// For example, "(&(objectclass=person)(uid={0}))" gives "uid". The pattern must contain
		// "={0}" and the entry must have that attribute, or a runtime exception is thrown. Only
		// the attribute's first value is returned.
		DirContext dirCtx = null;
		dirCtx = (DirContext) context.lookup(uniqueID);

		String part = "";
		Attributes attributes;
		try {
			attributes = dirCtx.getAttributes("");
		} finally {
			dirCtx.close();
		}
		int index=userPattern.indexOf("={0}");
		String key=userPattern.substring(0, index);
		int index2=key.lastIndexOf("(")+1;
		key=key.substring(index2);
		
		part=(String) attributes.get(key).get();
		return part;
	}
	
	
	/**
	 * Opens and closes its own context. Any failure, including a missing group base DN, is
	 * reported to FFDC and gives false.
	 */
	public boolean isGroupNameExist(String groupName){
		
		boolean ret = false;
		DirContext dirContext = null;
		
		try {
			dirContext = initializeContext();
			List<String> groupid = findGroupByGroupName(dirContext, groupName,RETURN_ID);
			
			if ((groupid != null) && (groupid.size() > 0)) {
				ret = true;
			}
			
		} catch (Exception e) {
			FFDCFilter.processException(e,
					LDAPAuthenticationHelper.class.getName(), "263", this, new Object[] {groupName});
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST, "Exception=" + e.getMessage());
			
		} finally {
			closeDirContext(dirContext);
		}
		
		return ret;
	}
	
	
	/**
	 * "*" is passed unescaped, so it acts as a wildcard in the cn part of the group filter and
	 * matches every group.
	 */
	public List<String> findAllGroups(DirContext dirContext,int returnType) throws Exception {
 
        return findGroups(dirContext,"*",returnType);
    }

	/**
	 * The name is escaped, so "*" or parentheses in a group name match literally.
	 */
	public List<String> findGroupByGroupName(DirContext dirContext,
			String groupName,int returnType) throws Exception {
		return findGroups(dirContext, escapeFilterValue(groupName), returnType);
	}

	/**
	 * Returns an empty list for a null context and throws when no group base DN is set. Results
	 * without a cn are skipped. With a non-zero returnType the DN is the result name plus
	 * groupBaseDN; for example, "cn=admins" under "dc=x" gives "cn=admins,dc=x".
	 */
	private List<String> findGroups(DirContext dirContext,
			String groupName,int returnType) throws Exception {

		String groupid = null;
		String groupdn = null;
		
		List<String> groups = new ArrayList<String>();
		if (dirContext != null) {
			final String ldapGroupBaseDN = groupBaseDN;

			if (ldapGroupBaseDN != null && ldapGroupBaseDN.length() != 0) {

				logger.log(Level.FINEST, "ldapGroupSearchFilterPattern="+grpPattern);

				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

				NamingEnumeration ne = dirContext.search(ldapGroupBaseDN, MessageFormat.format(grpPattern,groupName), sc);
	
				SearchResult sr = null;
				while (ne.hasMore()) {
					sr = (SearchResult) ne.next();

					Attributes attrs = sr.getAttributes();
					if (attrs != null) {
						Attribute cnAttribute = attrs.get("cn");
						if (cnAttribute != null) {
							groupid = (String) cnAttribute.get();
							groupdn = sr.getName()+","+groupBaseDN; 
							//if returntype equals zero as return groupid aka RETURN_ID
							if(returnType==RETURN_ID)
								groups.add(groupid);
							else
								groups.add(groupdn);	
						}

					}
				   }
				
			} else {
				logger.log(Level.FINE, "ldapGroupBaseDn was not provided");
				throw new Exception("RM02031");
			}
		}
		
		return groups;
	}

	/**
	 * Returns an empty list when groupBaseDN is null; an empty base DN still searches. Each result
	 * keeps the text after the first "=" of its name, so "cn=admins" adds "admins".
	 */
	public List<String> getUserGroupMembers(DirContext dirContext, String userDN) throws Exception {
		
		
		List<String> memberList = new ArrayList<String>();

		final String ldapGroupBaseDn = groupBaseDN;
		if (ldapGroupBaseDn != null) {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String searchPattern = MessageFormat.format(userGrpPattern, escapeFilterValue(userDN));

			logger.log(Level.FINEST, "userGroupSearchFilterPattern="+searchPattern);

			NamingEnumeration ne = dirContext.search(ldapGroupBaseDn, searchPattern, sc);
			if ((ne != null)) {
				while (ne.hasMore()) {
					NameClassPair ncp = (NameClassPair) ne.next();
					String name = ncp.getName();
					String groupName = name.substring(name.indexOf("=") + 1);
					memberList.add(groupName);

				}
			}
		}
		
		logger.log(Level.FINEST, "memberList="+memberList);
		
		return memberList;

	}

	
	/**
	 * Builds one (&(objecttype=class)(attribute=userDN)) term per map entry, in the map's
	 * iteration order. The terms are wrapped in (|...) only when there are two or more. For
	 * example, {groupOfNames: member} with "objectclass" gives
	 * "(&(objectclass=groupOfNames)(member=<userDN>))"; an empty map gives "".
	 */
	protected String composeGroupMembersFilter(String userDN, Map idMap, String objecttype) {
		Iterator it = idMap.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		String groupObjectClass;
		String groupMemberAttributename;
		int attrs = idMap.keySet().size();
		if (attrs > 1)
			sb.append("(|");
		while (it.hasNext()) {
			groupObjectClass = (String) it.next();
			groupMemberAttributename = (String) idMap.get(groupObjectClass);
			sb.append("(&(").append(objecttype).append("=").append(groupObjectClass).append(")(");
			sb.append(groupMemberAttributename).append("=").append(userDN).append("))");
		}
		if( attrs> 1)
			sb.append(")");
		
		String filter = sb.toString();
		
		return filter;
	}
	
	/**
	 * check if a user is a member of the given group
	 * 
	 * @param context
	 * @param userName
	 * @param groupName
	 * @return member
	 */
	
	public boolean isUserInGroup(DirContext context, String userName, String groupName) {
		
		// Compares user ids (uid or sAMAccountName) ignoring case, not DNs. getGroupMembers never
		// returns null, so an unknown group simply gives false.
		List<String> groupMembers = getGroupMembers(context, groupName);
		for (String member : groupMembers) {
			if (member.equalsIgnoreCase(userName))
				return true;
		}
		return false;

	}

	/**
	 * Return the user ids of the members of the first group found that has attributes.
	 */
	public List<String> getGroupMembers(DirContext dirContext, String groupName) {

		// Reads only the first result that has attributes: uniqueMember values are used when
		// present, otherwise member values. Each member DN is turned into a user id, and DNs that
		// do not resolve are dropped. Errors are reported to FFDC, and the ids gathered so far are
		// returned.
		List<String> memberList = new ArrayList<String>();

		if (dirContext != null) {
			try {

				final String ldapGroupBaseDn = groupBaseDN;
				logger.log(Level.FINEST, "ldapGroupBaseDn=" + ldapGroupBaseDn);

				if (ldapGroupBaseDn != null) {
					SearchControls sc = new SearchControls();
					sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

					NamingEnumeration ne = (NamingEnumeration) dirContext.search(ldapGroupBaseDn,
							MessageFormat.format(grpPattern, escapeFilterValue(groupName)), sc);

					String memberDN = null;
					String memberID = null;

					
					
					while (ne.hasMore()) {
						
						SearchResult sr = (SearchResult) ne.next();
						Attributes attrs = sr.getAttributes();

						if (attrs != null) {

							Attribute memberAtts = attrs.get("uniqueMember");

							if (memberAtts != null) {

								for (NamingEnumeration vals = memberAtts.getAll(); vals.hasMoreElements();) {
									memberDN = (String) vals.nextElement();
									logger.log(Level.FINEST, "uniqueMember=" + memberDN);

									memberID = findUserIdByUserDN(dirContext, memberDN);
									if (memberID != null) {
										logger.log(Level.FINEST, "adding memberID=" + memberID);
										memberList.add(memberID);
									}
								}

								
							} else {
								memberAtts = attrs.get("member");

								if (memberAtts != null) {

									for (NamingEnumeration vals = memberAtts.getAll(); vals.hasMoreElements();) {
										memberDN = (String) vals.next();
										memberID = findUserIdByUserDN(dirContext, memberDN);
										logger.log(Level.FINEST, "member=" + memberID);
										if (memberID != null) {
											logger.log(Level.FINEST, "adding memberID=" + memberID);
											memberList.add(memberID);
										}
									}
								}
							}
							
							// Stops after the first group with attributes, even if that group has
							// no member values.
							break;
						}
					}
				}
			} catch (Exception e) {
				FFDCFilter.processException(e,
						LDAPAuthenticationHelper.class.getName(), "453", this,
						new Object[] { dirContext, groupName });
				logger.log(Level.FINE, "groupName: " + groupName + ". Exception=" + e.getMessage());
			}
		}

		return memberList;
	}

	/**
	 * return list of member DN's of the first group found that has attributes.
	 * 
	 * @param dirContext
	 * @param groupName
	 *            Group Name
	 * @return List of member DN's
	 */
	
	public List<String> getGroupMembersDN(DirContext dirContext, String groupName) {

		
		// Same search and first-group rule as getGroupMembers, but member DNs are returned as
		// stored, without an entry lookup for each one.
		List<String> memberList = new ArrayList<String>();

		if (dirContext != null) {
			try {

				final String ldapGroupBaseDn = groupBaseDN;
				logger.log(Level.FINEST, "ldapGroupBaseDn=" + ldapGroupBaseDn);

				if (ldapGroupBaseDn != null) {
					SearchControls sc = new SearchControls();
					

					sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

					NamingEnumeration ne = (NamingEnumeration) dirContext.search(ldapGroupBaseDn,
							MessageFormat.format(grpPattern, escapeFilterValue(groupName)), sc);

					String memberDN = null;

					SearchResult sr = null;
					
					while (ne.hasMore()) {
						sr = (SearchResult) ne.next();

						Attributes attrs = sr.getAttributes();

						if (attrs != null) {

							Attribute memberAtts = attrs.get("uniqueMember");

							if (memberAtts != null) {

								for (NamingEnumeration vals = memberAtts.getAll(); vals.hasMoreElements();) {
									memberDN = (String) vals.nextElement();
									logger.log(Level.FINEST, "uniqueMember=" + memberDN);

									memberList.add(memberDN);

								}

							} else {
								memberAtts = attrs.get("member");

								if (memberAtts != null) {

									NamingEnumeration vals;
									for (vals = memberAtts.getAll(); vals.hasMoreElements();) {
										memberDN = (String) vals.next();
										logger.log(Level.FINEST, "adding memberDN=" + memberDN);

										memberList.add(memberDN);

									}
								}
							}

							// Later matching groups are never read.
							break;
						}
					}
				}
			} catch (Exception e) {
				FFDCFilter.processException(e, LDAPAuthenticationHelper.class.getName(), "508", this, new Object[] { dirContext, groupName });
				logger.log(Level.FINE, "groupName: " + groupName + ". Exception=" + e.getMessage());
			}
		}

		return memberList;
	}


	
	
	/**
	 * Reads only uid and sAMAccountName from the entry at userDN. uid wins when present, and only
	 * its first value is used. The result is null for a null context, a missing attribute or any
	 * failure, which is reported to FFDC.
	 */
	private String findUserIdByUserDN(DirContext dirContext, String userDN) {

		String userid = null;

		if (dirContext != null) {
			try {
				// Identify which attributes to search for and return
				String[] searchAttributes = new String[2];
				searchAttributes[0] = UID;
				searchAttributes[1] = "sAMAccountName";

				String searchDN = userDN;
				Attributes attributes = dirContext.getAttributes(searchDN, searchAttributes);

				if (attributes != null) {
					logger.log(Level.FINEST, "Getting uid attribute");
					Attribute userAtts = attributes.get(UID);
					NamingEnumeration vals;
					if (userAtts != null) {
						vals = userAtts.getAll();

						if (vals.hasMoreElements()) {
							userid = (String) vals.nextElement();
						}

					} else {
						logger.log(Level.FINEST, "Getting sAMAccountName attribute");
						userAtts = attributes.get("sAMAccountName");

						if (userAtts != null) {
							vals = userAtts.getAll();
							if (vals.hasMoreElements()) {
								userid = (String) vals.nextElement();
							}
						}
					}
				}

				logger.log(Level.FINEST, "userid=" + userid);
			} catch (Exception e) {
				FFDCFilter.processException(e,
						LDAPAuthenticationHelper.class.getName(), "552", this,
						new Object[] { dirContext, userDN });
				logger.log(Level.FINE, "userDN: " + userDN + ". Exception=" + e.getMessage());
			}
		}

		return userid;
	}

	/**
	 * Close the given directory context, reporting any failure to FFDC.
	 * 
	 * @param dirContext
	 */
	
	public void closeDirContext(DirContext dirContext) {
		// A null context is ignored, and close failures are reported instead of thrown, so this
		// can run in finally blocks without hiding the original exception.
		if (dirContext != null) {
			try {
				dirContext.close();
			} catch (Exception e) {
				FFDCFilter.processException(e,
						LDAPAuthenticationHelper.class.getName(), "565", this,
						new Object[] { dirContext });
			}
		}
	}

	
}
