// Stand-in for the tun device (see README): Robolectric has no shadow for VpnService.Builder, whose
// address, route and DNS calls fail there and whose establish() gives null. This one records what is
// configured and establishes a plain file descriptor; robolectric.properties registers it.
package com.sysavo.stub;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last tuns were given, in call order, as "address/prefix" or a plain value. */
    public static final List<String> addresses = new CopyOnWriteArrayList<>(), routes = new CopyOnWriteArrayList<>(),
        dnsServers = new CopyOnWriteArrayList<>(), disallowed = new CopyOnWriteArrayList<>();
    @RealObject private VpnService.Builder builder;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { addresses.add(address + "/" + prefix); return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { routes.add(address + "/" + prefix); return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { dnsServers.add(address); return builder; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String name) { disallowed.add(name); return builder; }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
