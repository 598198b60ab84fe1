package com.ibm.maestro.util;

import java.net.URI;
import java.net.URISyntaxException;

import sun.net.util.IPAddressUtil;

public class IPUtil {
  /**
   * Checks if the specified string represents an IP v4 address.
   *
   * @param ip
   *          The string to check
   * @return true if it represents an IP address.
   */
  public static boolean isIPv4(String ip) {
    return IPAddressUtil.isIPv4LiteralAddress(ip);
  }

  /**
   * Checks if the specified string represents an IP v6 address.
   *
   * @param ip
   *          The string to check
   * @return true if it represents an IP address.
   */
  public static boolean isIPv6(String ip) {
    return IPAddressUtil.isIPv6LiteralAddress(ip);
  }

  public static boolean isIPAddress(String ip) {
    return isIPv4(ip) || isIPv6(ip);
  }

  public static String encodeIPInURL(String ip) {
    // literal IPv6 addresses in a URL need to be enclosed in []
    return isIPv6(ip) ? '[' + ip + ']' : ip;
  }

  /**
   * Checks if the specified string is a hostname
   *
   * @param hostname
   *          The string to check
   * @return true if it can be parsed as the host of a URI.
   */
  public static boolean isHostname(String hostname) {
    if (hostname == null) {
      hostname = "";
    }

    if (hostname.endsWith(":")) {
      // URI allows hostnames that end with : whereas it doesn't seem to be valid in an actual URL over the wire
      return false;
    }

    try {
      // The scheme only makes URI parse the string as an authority. getHost is null for
      // authorities that are not a valid server name, e.g. containing "_".
      URI uri = new URI("my://" + hostname);
      if (uri.getHost() != null) {
        return true;
      }
    } catch (URISyntaxException e) {
      // ignore
    }
    return false;
  }

  public static boolean isIPOrHost(String ipOrHost) {
    // Unbracketed IPv6 literals are not valid URI hosts, so the IP check must come first.
    return isIPAddress(ipOrHost) || isHostname(ipOrHost);
  }

}
