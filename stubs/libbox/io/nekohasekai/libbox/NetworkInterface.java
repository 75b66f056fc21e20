// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

/** One interface as the platform reports it to the core. */
public final class NetworkInterface {
    String name; int index, mtu, flags, type; StringIterator addresses, dnsServers;
    public void setName(String name) { this.name = name; }
    public void setIndex(int index) { this.index = index; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    public void setFlags(int flags) { this.flags = flags; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public void setType(int type) { this.type = type; }
    public void setDNSServer(StringIterator servers) { dnsServers = servers; }
}
