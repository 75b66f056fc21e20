// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

/** One address or route of the tun: an address and its prefix length. */
public final class RoutePrefix {
    private final String address; private final int prefix;
    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }
    public String address() { return address; }
    public int prefix() { return prefix; }
}
