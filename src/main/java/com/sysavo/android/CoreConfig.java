/*
 * Turns a node JSON object into a complete proxy core configuration. The node is copied as the
 * "selected" outbound, a fixed DNS server list and rule chain are assembled, and rule fragments
 * from the bundled routing.json asset (private, cn, google, cidr) are copied into the DNS and
 * route rules. With vpn=true, build() adds the cn/google split and CIDR-based direct routing; with
 * vpn=false, only private traffic goes direct. probe() reuses build() and keeps only the local
 * mixed inbound.
 */
package com.sysavo.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds sing-box JSON configuration from a node. */
final class CoreConfig {
    /**
     * Matching is exact and case-sensitive against the node's "type" string.
     */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
        "shadowsocks", "shadowsocksr", "vmess", "vless", "trojan",
        "hysteria", "hysteria2", "tuic", "anytls", "socks", "http"
    ));

    static boolean supports(String protocol) {
        return TYPES.contains(protocol);
    }

    static JSONObject probe(Context context, JSONObject node, int localPort) throws Exception {
        JSONObject whole = build(context, node, false, localPort);
        JSONArray inbounds = whole.getJSONArray("inbounds");
        // Index 1 is the local-check mixed inbound, so this depends on build() placing the tun
        // inbound first.
        return whole.put("inbounds", new JSONArray().put(inbounds.getJSONObject(1)));
    }

    /**
     * The inline literals use unquoted keys and single quotes, which the lenient org.json parser
     * accepts.
     */
    private static JSONObject obj(String json) throws Exception {
        return new JSONObject(json);
    }

    private static JSONObject rule(JSONObject masterRule, String action, String target) throws Exception {
        // The fragment is re-parsed to copy it, so the shared master object is never changed.
        // "route" gets an outbound and any other action gets a server; for example,
        // rule(privateRule,"resolve","node_dns") adds action resolve and server node_dns.
        JSONObject copy = new JSONObject(masterRule.toString()).put("action", action);
        if (target != null) copy.put(action.equals("route") ? "outbound" : "server", target);
        return copy;
    }

    static JSONObject build(Context context, JSONObject node, boolean vpn, int localPort) throws Exception {
        if (!supports(node.optString("type"))) {
            throw new IllegalArgumentException("该线路协议暂未支持，请选择其他线路。");
        }
        String server = node.optString("server");
        int port = node.optInt("server_port");
        // optInt returns 0 for a missing port, which fails the range check. Any character at or
        // below code 32, including a space, is rejected.
        if (server.trim().isEmpty() || server.length() > 255
            || server.chars().anyMatch(value -> value <= 32)
            || port < 1 || port > 65535) {
            throw new IllegalArgumentException("线路参数无效。");
        }

        JSONObject master;
        // routing.json is read in full and parsed again on every build.
        try (InputStream source = context.getAssets().open("routing.json");
             ByteArrayOutputStream copy = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) copy.write(buffer, 0, read);
            master = new JSONObject(copy.toString("UTF-8"));
        }
        JSONObject privateRule = master.getJSONObject("private");
        JSONObject cnRule = master.getJSONObject("cn");
        JSONObject googleRule = master.getJSONObject("google");
        JSONArray cidrs = master.getJSONArray("cidr");

        // Works on a copy, so the caller's node is untouched. The node's own server name is
        // resolved through the node_dns server.
        JSONObject selected = new JSONObject(node.toString())
            .put("tag", "selected").put("domain_resolver", "node_dns");

        // The remote DoH server is reached through the selected outbound. Both DoH hostnames are
        // resolved by the hosts_dns table, so resolving them needs no other DNS server.
        JSONArray dnsServers = new JSONArray()
            .put(obj("{type:'local',tag:'node_dns'}"))
            .put(obj("{server:'223.5.5.5',type:'udp',tag:'local_local'}"))
            .put(obj("{server:'cloudflare-dns.com',domain_resolver:'hosts_dns',path:'/dns-query',type:'https',tag:'remote_dns',detour:'selected'}"))
            .put(obj("{server:'dns.alidns.com',domain_resolver:'hosts_dns',path:'/dns-query',type:'https',tag:'direct_dns'}"))
            .put(obj("{type:'hosts',tag:'hosts_dns',predefined:{'cloudflare-dns.com':['104.16.248.249','104.16.249.249'],'dns.alidns.com':['223.5.5.5','223.6.6.6']}}"));

        // DNS rules are matched in order: the hosts table comes first, and query types 64 and 65
        // get a direct NOERROR answer.
        JSONArray dnsRules = new JSONArray()
            .put(obj("{server:'hosts_dns',ip_accept_any:true}"))
            .put(obj("{action:'predefined',rcode:'NOERROR',query_type:[64,65]}"));
        dnsRules.put(new JSONObject(privateRule.toString()).put("server", "node_dns"));
        // The google and cn fragments are inserted ahead of the resolver-domain rule and are used
        // only for the VPN configuration.
        if (vpn) {
            dnsRules.put(new JSONObject(googleRule.toString()).put("server", "remote_dns"));
            dnsRules.put(new JSONObject(cnRule.toString()).put("server", "direct_dns"));
        }
        dnsRules.put(obj("{server:'direct_dns',domain_suffix:['alidns.com','doh.pub','dot.pub','360.cn','onedns.net']}"));
        if (vpn) {
            dnsRules.put(obj("{server:'node_dns',ip_is_private:true}"));
            dnsRules.put(new JSONObject().put("server", "direct_dns").put("ip_cidr", cidrs));
        }

        // Sniffing comes first so that the domain-based rules below can match. Rejects and DNS
        // hijacking come before any routing decision.
        JSONArray routeRules = new JSONArray()
            .put(obj("{action:'sniff'}"))
            .put(obj("{ip_cidr:['0.0.0.0/32','224.0.0.0/4'],action:'reject'}"))
            .put(obj("{protocol:'dns',action:'hijack-dns'}"))
            .put(obj("{network:['udp'],port:[443],action:'reject'}"))
            // Private addresses and the direct DNS resolvers always use the direct outbound.
            .put(obj("{ip_is_private:true,action:'route',outbound:'direct'}"))
            .put(obj("{domain_suffix:['alidns.com','doh.pub','dot.pub','360.cn','onedns.net'],action:'route',outbound:'direct'}"))
            .put(obj("{ip_cidr:['223.5.5.5','223.6.6.6'],action:'route',outbound:'direct'}"))
            .put(rule(privateRule, "resolve", "node_dns"))
            .put(rule(privateRule, "route", "direct"));
        if (vpn) {
            routeRules.put(rule(googleRule, "route", "selected"))
                .put(rule(cnRule, "route", "direct"));
            // The bare resolve step turns the remaining domains into addresses so that the private
            // and CIDR rules after it can match. Anything still unmatched falls to the route's
            // final outbound, selected.
            routeRules.put(obj("{action:'resolve'}"))
                .put(obj("{ip_is_private:true,action:'route',outbound:'direct'}"))
                .put(new JSONObject().put("ip_cidr", cidrs).put("action", "route").put("outbound", "direct"));
        }

        // Unmatched DNS queries go to remote_dns and unmatched traffic goes to selected. probe()
        // relies on this inbound order.
        return new JSONObject()
            .put("log", obj("{level:'error'}"))
            .put("dns", new JSONObject().put("servers", dnsServers).put("rules", dnsRules)
                .put("final", "remote_dns").put("independent_cache", true))
            .put("inbounds", new JSONArray()
                .put(obj("{type:'tun',tag:'tun-in',address:['172.19.0.1/30','fdfe:dcba:9876::1/126'],mtu:1500,auto_route:true,stack:'mixed'}"))
                .put(new JSONObject().put("type", "mixed").put("tag", "local-check")
                    .put("listen", "127.0.0.1").put("listen_port", localPort)))
            .put("outbounds", new JSONArray().put(selected).put(obj("{type:'direct',tag:'direct'}")))
            .put("route", new JSONObject().put("rules", routeRules).put("final", "selected")
                .put("auto_detect_interface", true).put("default_domain_resolver", obj("{server:'direct_dns'}")));
    }
}
