// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

/** Told the current posts of every server each time a post on the subject changes. */
public interface SubjectSubscriptionEvents {

  void updated(SubjectSubscription subscription, SubjectValue[] values);
}
