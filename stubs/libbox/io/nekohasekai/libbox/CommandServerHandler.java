// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload();
    void serviceStop();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled);
    void writeDebugMessage(String message);
}
