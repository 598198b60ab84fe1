// Stand-in for the platform's location service: the server's name and directory. The launcher
// sets the framework properties server.name, server.config.dir (usr/servers/<name>) and
// shared.resource.dir (usr/resources); "$(name)" symbols in a path are replaced by them.
package com.ibm.alpine.service.location;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class AlpineLocation {

  private String serverName;
  private File serverDir;
  private File sharedDir;

  public AlpineLocation() {
  }

  public AlpineLocation(String serverName, File serverDir, File sharedDir) {
    this.serverName = serverName;
    this.serverDir = serverDir;
    this.sharedDir = sharedDir;
  }

  protected void activate(ComponentContext cc) {
    BundleContext bc = cc.getBundleContext();
    serverName = bc.getProperty("server.name");
    serverDir = new File(bc.getProperty("server.config.dir"));
    sharedDir = new File(bc.getProperty("shared.resource.dir"));
  }

  public String getServerName() {
    return serverName;
  }

  /** A path relative to the server directory. */
  public AlpineResource getServerResource(String path) {
    return new AlpineResource(new File(serverDir, path));
  }

  /** A path with $(shared.resource.dir), $(server.config.dir) or $(server.output.dir) symbols; a
   * relative path is taken from the server directory. */
  public AlpineResource resolveResource(String path) {
    String p = path.replace("$(shared.resource.dir)", sharedDir.getPath())
        .replace("$(server.config.dir)", serverDir.getPath())
        .replace("$(server.output.dir)", serverDir.getPath());
    File f = new File(p);
    return new AlpineResource(f.isAbsolute() ? f : new File(serverDir, p));
  }
}
