// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

public interface SubjectSubscription {

  void close() throws SubjectSubscriptionClosedException;
}
