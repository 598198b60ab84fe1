// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

/** A server's post on a subject; every update is shown to the subject's subscribers. */
public interface SubjectPost {

  void updatePost(byte[] value) throws SubjectPostClosedException;

  void close() throws SubjectPostClosedException;
}
