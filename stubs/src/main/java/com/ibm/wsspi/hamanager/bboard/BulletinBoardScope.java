// Stand-in for the platform's high availability bulletin board API (in-process board, see
// stubs.platform.InProcessBulletinBoardFactory).
package com.ibm.wsspi.hamanager.bboard;

public final class BulletinBoardScope {

  private static final BulletinBoardScope DEFAULT = new BulletinBoardScope("default");

  private final String name;

  private BulletinBoardScope(String name) {
    this.name = name;
  }

  public static BulletinBoardScope getDefault() {
    return DEFAULT;
  }

  @Override
  public String toString() {
    return name;
  }
}
