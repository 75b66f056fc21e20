// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    void lookup(ExchangeContext context, String network, String domain);
    void exchange(ExchangeContext context, byte[] message);
    boolean raw();
}
