// Stand-in for the platform's location service resource: a file or directory of the server.
package com.ibm.alpine.service.location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class AlpineResource {

  private final File file;

  public AlpineResource(File file) {
    this.file = file;
  }

  public URI toExternalURI() {
    return file.toURI();
  }

  public boolean exists() {
    return file.exists();
  }

  public InputStream get() throws IOException {
    return new FileInputStream(file);
  }
}
