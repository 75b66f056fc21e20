// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

public final class WIFIState {
    final String ssid, bssid;
    public WIFIState(String ssid, String bssid) { this.ssid = ssid; this.bssid = bssid; }
}
