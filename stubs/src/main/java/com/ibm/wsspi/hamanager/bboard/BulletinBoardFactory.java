// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

public interface BulletinBoardFactory {

  BulletinBoard findBulletinBoard(String name);

  void setBootHelperList(String[] bootHelpers);

  /** Closes every board handed out by this factory. */
  void stop();
}
