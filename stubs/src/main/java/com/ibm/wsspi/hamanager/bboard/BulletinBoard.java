// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

import com.ibm.wsspi.hamanager.HAParameterRejectedException;

public interface BulletinBoard {

  SubjectInfo createSubject(BulletinBoardScope scope, String subjectName) throws HAParameterRejectedException;

  SubjectPost createPost(SubjectInfo subject) throws HAParameterRejectedException, DuplicatePostException;

  SubjectSubscription subscribe(SubjectInfo subject, SubjectSubscriptionEvents events) throws HAParameterRejectedException;

  /** Closes this server's posts and subscriptions on the board. */
  void close();
}
