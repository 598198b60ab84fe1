package com.ibm.maestro.common.utils;

import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.websphere.event.EventLocal;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;

import org.osgi.service.component.ComponentContext;

public class SecurityContextHelper {

  private final static String CLASS_NAME = SecurityContextHelper.class.getName();

  /** the Maestro common logger */
  private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");

  /** event local identifying the currently active Subject */
  private static final EventLocal<LinkedList<Subject>> subject = EventLocal.createInheritableLocal();

  static final long serialVersionUID = 2904177944178350635L;

  /**
   * Construct the security context helper
   */
  public SecurityContextHelper() {
  }

  /**
   * Create SecurityContextHelper
   * 
   * @param context
   * @throws Exception
   */
  protected void activate(ComponentContext context) throws Exception {
    if (logger.isLoggable(Level.FINEST)) {
      logger.logp(Level.FINEST, CLASS_NAME, "activate", "");
    }
  }

  /**
   * Destroy SecurityContextHelper
   * 
   * @param context
   */
  @SuppressWarnings("unused")
  protected void deactivate(ComponentContext context) throws Exception {

  }

  /**
   * Returns the currently active {@link Subject}
   * 
   * @return {@link Subject}
   */
  public static Subject getCurrentSubject() {
    Subject currentSubject = null;
    // The list is a stack whose head is the current subject. This returns null when nothing has
    // been pushed.
    LinkedList<Subject> subjects = subject.get();
    if (subjects != null)
      currentSubject = subjects.peekFirst();
    return currentSubject;
  }

  /**
   * Returns a list of pushed {@link Subject}
   * 
   * @return {@link Subject}
   */
  public static List<Subject> getAllSubjects() {
    // When nothing has been pushed, a new empty list is returned but not stored, so adding to it
    // does not change the context.
    List<Subject> subjects = subject.get();
    if (subjects == null) {
      subjects = new LinkedList<Subject>();
    }
    return subjects;
  }

  /**
   * Sets the current {@link Subject}
   * 
   * @param subj the {@link Subject} to push
   */
  public static void setCurrentSubject(Subject subj) {
    // The stack is created and stored on the first push. Each push should be matched by one
    // removeCurrentSubject so the previous subject becomes current again.
    LinkedList<Subject> subjects = subject.get();
    if (subjects == null) {
      subjects = new LinkedList<Subject>();
      subject.set(subjects);
    }
    subjects.addFirst(subj);
  }

  /**
   * Removes the current {@link Subject}
   */
  public static void removeCurrentSubject() {
    LinkedList<Subject> subjects = subject.get();
    if (subjects != null) {
      // Pops only the most recent push. If the stack exists but is empty, removeFirst throws
      // NoSuchElementException.
      subjects.removeFirst();

    }
  }

  /**
   * Checks if subject is in role.
   * 
   * @param role
   * @return true is user in role, false otherwise.
   */

  public static boolean isUserInRole(String role) {
    // Returns false when there is no subject, when the role name is unknown, or when no credential
    // grants the role.
    boolean result = false;
    Subject subject = getCurrentSubject();
    if (subject != null) {
      // Credentials hold roles as decimal strings of their ids, so "CLOUD_USER" is checked as "2".
      int roleInt = getRoleInt(role);
      if (roleInt != -1) {
        Set<MaestroCredential> creds = subject.getPrivateCredentials(MaestroCredential.class);
        int credsSize = creds.size();
        if (credsSize > 1) {
          // must be just one MaestroCredential
          if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "isUserInRole", "More than one MaestroCredential in current subject");
          }
        }
        if (credsSize != 0) {
          // if there is at least one MaestroCredential
          String roleIntStr = Integer.toString(roleInt);

          // With several credentials, any one that holds the role is enough. A credential whose
          // roles cannot be read is skipped and does not fail the check.
          for (MaestroCredential cred : creds) {
            try {
              if (cred.getRoles().contains(roleIntStr)) {
                result = true;
                if (logger.isLoggable(Level.FINER)) {
                  logger.logp(Level.FINER, CLASS_NAME, "isUserInRole", "username " + cred.getSecurityName() + " is in role " + roleIntStr);
                }
                break;
              }
            } catch (CredentialExpiredException e) {
              if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "isUserInRole", "Exception from MaestroCredential.getRoles() " + e);
              }
            } catch (MaestroSecurityException e) {
              if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "isUserInRole", "Exception from MaestroCredential.getRoles() " + e);
              }
            }
          }
        } else {
          // did not find any MaestroCredential
          if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "isUserInRole", "No MaestroCredential in current subject");
          }
        }
      } else {
        // not a valid role
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CLASS_NAME, "isUserInRole", role + " is not a valid role");
        }
      }
    } else {
      // subject is null
      if (logger.isLoggable(Level.FINE)) {
        logger.logp(Level.FINE, CLASS_NAME, "isUserInRole", "No current subject, and return " + result);
      }
    }
    return result;
  }

  /**
   * Get the role integer value if the role is defined in RoleConstants.
   * 
   * @param role
   * @return role integer value if role is in RoleConstants, or -1 otherwise.
   */
  private static int getRoleInt(String role) {
    int result = -1;
    if ((role != null) && (role.length() != 0)) {
      int len = RoleConstants.SEC_ROLES.length;
      for (int i = 0; i < len; i++) {
        // The match is exact and case-sensitive. Names in SEC_ROLES are unique, so at most one
        // index matches.
        if (role.compareTo(RoleConstants.SEC_ROLES[i]) == 0) {
          result = i;
        }
      }
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.logp(Level.FINER, CLASS_NAME, "getRoleInt", "role = " + role + ", integer value = " + result);
    }
    return result;
  }

}
