// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

public final class SubjectInfo {

  private final BulletinBoardScope scope;
  private final String subjectName;

  public SubjectInfo(BulletinBoardScope scope, String subjectName) {
    this.scope = scope;
    this.subjectName = subjectName;
  }

  public String getSubjectName() {
    return subjectName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SubjectInfo && ((SubjectInfo) o).scope == scope
        && ((SubjectInfo) o).subjectName.equals(subjectName);
  }

  @Override
  public int hashCode() {
    return subjectName.hashCode();
  }

  @Override
  public String toString() {
    return scope + "/" + subjectName;
  }
}
