// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Process-wide entry points of the core. */
public final class Libbox {
    static volatile SetupOptions options;

    private Libbox() { }

    public static void setup(SetupOptions setup) { options = setup; }

    /** Refuses a config whose route, rules, DNS servers or detours name a tag that no outbound or DNS server has. */
    public static void checkConfig(String config) throws Exception {
        // Unlike the real libbox core, which builds the whole service from the config to check it,
        // this stub checks only that tags named in the config exist. It also throws when dns,
        // route or either rules array is missing, where the real core accepts those as optional.
        JSONObject root = new JSONObject(config), dns = root.getJSONObject("dns"), route = root.getJSONObject("route");
        JSONArray outbounds = root.getJSONArray("outbounds"), servers = dns.getJSONArray("servers");
        Set<String> outboundTags = tags(outbounds), dnsTags = tags(servers);
        need(outboundTags, route.optString("final"), "route final");
        need(dnsTags, dns.optString("final"), "dns final");
        JSONObject resolver = route.optJSONObject("default_domain_resolver");
        if (resolver != null) need(dnsTags, resolver.optString("server"), "default domain resolver");
        references(route.getJSONArray("rules"), outboundTags, dnsTags);
        references(dns.getJSONArray("rules"), outboundTags, dnsTags);
        references(servers, outboundTags, dnsTags);
        references(outbounds, outboundTags, dnsTags);
    }

    private static Set<String> tags(JSONArray items) throws Exception {
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < items.length(); i++) tags.add(items.getJSONObject(i).getString("tag"));
        return tags;
    }

    private static void references(JSONArray items, Set<String> outboundTags, Set<String> dnsTags) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            need(outboundTags, item.optString("outbound"), "outbound");
            need(outboundTags, item.optString("detour"), "detour");
            need(dnsTags, item.optString("server").isEmpty() || item.has("type") ? "" : item.optString("server"), "dns server");
            need(dnsTags, item.optString("domain_resolver"), "domain resolver");
        }
    }

    private static void need(Set<String> tags, String tag, String where) {
        if (!tag.isEmpty() && !tags.contains(tag)) throw new IllegalArgumentException(where + ": unknown tag " + tag);
    }
}
