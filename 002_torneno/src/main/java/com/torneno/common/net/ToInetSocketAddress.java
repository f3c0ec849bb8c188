/*
 * Guava Function that turns a HostAndPort into an InetSocketAddress. IP literals are parsed
 * directly, and other host strings go to the InetSocketAddress constructor, which tries to resolve
 * them.
 */
package com.torneno.common.net;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ToInetSocketAddress implements Function<HostAndPort, InetSocketAddress> {

  /**
   * Single shared instance; the private constructor keeps others from being created.
   */
  public static final ToInetSocketAddress INSTANCE = new ToInetSocketAddress();

  private ToInetSocketAddress() {}

  @Override
  public InetSocketAddress apply(HostAndPort hostAndPort) {
    String ipOrHostname = Preconditions.checkNotNull(hostAndPort).getHostText();
    // HostAndPort.getPort throws IllegalStateException when the input carried no port.
    int port = hostAndPort.getPort();
    if (InetAddresses.isInetAddress(ipOrHostname)) {
      InetAddress ip = InetAddresses.forString(ipOrHostname);
      return new InetSocketAddress(ip, port);
    }
    return new InetSocketAddress(ipOrHostname, port);
  }
}
