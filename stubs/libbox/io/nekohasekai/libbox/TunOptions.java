// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The tun device the core asks for, read from a tun inbound of the config. */
public final class TunOptions {
    private final List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>(), routes4 = new ArrayList<>(), routes6 = new ArrayList<>();
    private final int mtu;
    private String dns;

    TunOptions(JSONObject inbound) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        JSONArray addresses = inbound.getJSONArray("address");
        for (int i = 0; i < addresses.length(); i++) {
            String[] parts = addresses.getString(i).split("/");
            boolean v4 = parts[0].contains(".");
            (v4 ? inet4 : inet6).add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
            // The DNS address is the host after the tun's own IPv4 address, inside its network.
            if (v4 && dns == null) {
                String[] octets = parts[0].split("\\.");
                dns = octets[0] + "." + octets[1] + "." + octets[2] + "." + (Integer.parseInt(octets[3]) + 1);
            }
        }
        if (inbound.optBoolean("auto_route")) {
            routes4.add(new RoutePrefix("0.0.0.0", 0));
            routes6.add(new RoutePrefix("::", 0));
        }
    }

    private static RoutePrefixIterator iterate(List<RoutePrefix> values) {
        Iterator<RoutePrefix> iterator = values.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public RoutePrefix next() { return iterator.next(); }
        };
    }

    public int getMTU() { return mtu; }
    public RoutePrefixIterator getInet4Address() { return iterate(inet4); }
    public RoutePrefixIterator getInet6Address() { return iterate(inet6); }
    public RoutePrefixIterator getInet4RouteRange() { return iterate(routes4); }
    public RoutePrefixIterator getInet6RouteRange() { return iterate(routes6); }
    public StringValue getDNSServerAddress() { return new StringValue(dns); }
}
