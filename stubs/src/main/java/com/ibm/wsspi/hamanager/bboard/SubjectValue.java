// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

/** One server's post on a subject. */
public final class SubjectValue {

  private final String serverName;
  private final byte[] values;
  private final long version;

  public SubjectValue(String serverName, byte[] values, long version) {
    this.serverName = serverName;
    this.values = values;
    this.version = version;
  }

  /** Grows with every update of the post. */
  public long getVersion() {
    return version;
  }

  public String getServerName() {
    return serverName;
  }

  public byte[] getValues() {
    return values;
  }
}
