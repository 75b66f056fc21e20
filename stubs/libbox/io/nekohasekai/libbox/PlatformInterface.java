// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

/** What the core asks of the app: the tun device, sockets kept off the tunnel, networks and DNS. */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int network, String source, int sourcePort, String destination, int destinationPort);
    void clearDNSCache();
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    void sendNotification(Notification notification);
}
