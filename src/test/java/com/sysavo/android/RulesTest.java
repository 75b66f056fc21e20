/*
 * Tests the rules beneath the screen: which API origin ApiClient writes to and when it probes
 * again, the message each HTTP status carries, how CoreConfig builds split, global and probe
 * configs, and which node fields it refuses.
 */
package com.sysavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.sysavo.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
    @Test public void routeKeepsTheFirstWritablePrimaryAndProbesAgainOnlyAfterA5xx() throws Exception {
        // Host points every origin at the main server; here the first becomes a replica and the
        // third an unreachable port, leaving the middle origin as the only writable primary.
        try (StubServer replica = new StubServer()) {
            replica.role = "replica";
            ApiClient.ORIGINS[0] = replica.origin();
            ApiClient.ORIGINS[2] = "https://127.0.0.1:1";
            ApiClient api = new ApiClient(store());
            api.register("erin", "secret1");
            String token = store().token();
            api.nodes();
            store().token("unknown");
            // A 401 is an answer from a working primary, so it does not start a new probe.
            assertEquals(401, assertThrows(ApiClient.Failure.class, api::me).status);
            store().token(token);
            api.nodes();
            // One readiness probe covers register and both node calls, and the replica never saw
            // the registration.
            assertEquals(1, (int) server.hits.get("/readyz"));
            assertNull(replica.hits.get("/api/auth/register-v2"));
            server.outage = 503;
            // A 5xx puts the chosen origin in doubt; the next call probes again, raising the count
            // to 2.
            assertEquals(503, assertThrows(ApiClient.Failure.class, api::nodes).status);
            server.outage = 0;
            api.nodes();
            assertEquals(2, (int) server.hits.get("/readyz"));
        }
    }

    @Test public void failuresCarryTheirMessages() {
        int[] statuses = {401, 402, 404, 409, 426, 429, 500, 503};
        String[] messages = {"账号、密码或登录状态无效，请重新登录。", "服务未开通或已到期。", "线路暂不可用，请刷新后重新选择。",
            "已达到设备或连接上限，请先断开旧设备。", "请更新客户端后重试。", "操作过于频繁，请稍后重试。", "暂时连接失败，请检查网络后重试。", "暂时连接失败，请检查网络后重试。"};
        // 500 and 503 share the generic network message, the same text MainActivity shows for
        // errors that are not failures.
        for (int i = 0; i < statuses.length; i++) assertEquals(messages[i], new ApiClient.Failure(statuses[i]).getMessage());
    }

    @Test public void buildsSplitGlobalAndProbeConfigs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject node = new JSONObject("{type:'http',server:'127.0.0.1',server_port:8080}");
        JSONObject split = CoreConfig.build(context, node, true, 1080), global = CoreConfig.build(context, node, false, 1080);
        JSONArray splitRules = split.getJSONObject("route").getJSONArray("rules"), globalRules = global.getJSONObject("route").getJSONArray("rules");
        // Split mode adds five route rules and four DNS rules to the global config.
        assertEquals(globalRules.length() + 5, splitRules.length());
        // The rule at the index equal to the global rule count sends these domain suffixes to the
        // selected outbound.
        assertEquals("{\"domain_suffix\":[\"google.com\",\"googleapis.com\",\"gstatic.com\",\"youtube.com\"],\"action\":\"route\",\"outbound\":\"selected\"}", splitRules.getJSONObject(globalRules.length()).toString());
        assertEquals(global.getJSONObject("dns").getJSONArray("rules").length() + 4, split.getJSONObject("dns").getJSONArray("rules").length());
        assertEquals("selected", global.getJSONArray("outbounds").getJSONObject(0).getString("tag"));
        // The node still has its three fields, so build adds nothing to the caller's object.
        assertEquals(3, node.length());
        JSONArray inbounds = CoreConfig.probe(context, node, 1080).getJSONArray("inbounds");
        // A probe config listens only on one local mixed inbound at the requested port.
        assertEquals("[{\"type\":\"mixed\",\"tag\":\"local-check\",\"listen\":\"127.0.0.1\",\"listen_port\":1080}]", inbounds.toString());
    }

    @Test public void refusesBadOrUnsupportedNodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String bad : new String[] {"{type:'http',server_port:80}", "{type:'http',server:'a b',server_port:80}",
                "{type:'http',server:'h'}", "{type:'http',server:'h',server_port:65536}"}) {
            assertEquals("线路参数无效。", assertThrows(IllegalArgumentException.class, () -> CoreConfig.build(context, new JSONObject(bad), true, 1080)).getMessage());
        }
        JSONObject wireguard = new JSONObject("{type:'wireguard',server:'h',server_port:80}");
        // An unsupported protocol gets its own message, apart from the bad-parameter one.
        assertEquals("该线路协议暂未支持，请选择其他线路。", assertThrows(IllegalArgumentException.class, () -> CoreConfig.probe(context, wireguard, 1080)).getMessage());
    }
}
