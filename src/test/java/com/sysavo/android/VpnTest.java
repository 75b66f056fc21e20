/*
 * Robolectric tests of MagicVpnService, driven from the screen or by direct starts: connecting and
 * the interface it builds, lease renewal and expiry, disconnecting from the screen or the
 * notification, node testing, refused starts and revoke. Host's startNext hands each service start
 * the app asked for to a ServiceController, and settle waits for the service's busy flag to clear.
 */
package com.sysavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sysavo.stub.ShadowVpnBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest extends Host {
    /** Signs in, picks the http node and connects it from the screen, granting consent as the user would. */
    private MainActivity connected() throws Exception {
        MainActivity activity = signedIn();
        ((ListView) activity.findViewById(R.id.nodes)).setItemChecked(0, true);
        activity.findViewById(R.id.connect).performClick();
        // With no consent yet, the screen starts the system consent activity for a result.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Consent now counts as granted, so the service's own prepare check passes.
        ShadowVpnService.setPrepareResult(null);
        // RESULT_OK reaches onActivityResult, which asks for the service start that startNext then
        // runs.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        startNext();
        settle(() -> text(activity, R.id.status).matches("已连接 · \\d+ ms"));
        return activity;
    }

    private static Notification notification() {
        // Notification 1 is the one whose text mirrors the connection status.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test public void connectsTheHttpNode() throws Exception {
        MainActivity activity = connected();
        assertTrue(MagicVpnService.connected);
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).matches("已连接 · \\d+ ms"));
        // The interface gets one IPv4 and one IPv6 address, default routes for both families and
        // one DNS server, and the app's own package stays outside the tunnel.
        assertEquals(Arrays.asList("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes);
        assertEquals(Arrays.asList("172.19.0.2"), ShadowVpnBuilder.dnsServers);
        assertEquals(Arrays.asList("com.sysavo.android"), ShadowVpnBuilder.disallowed);
        // Connect stays disabled while the service is busy.
        assertFalse(activity.findViewById(R.id.connect).isEnabled());
    }

    @Test public void renewsTheLeaseThenStopsWhenItRunsOut() throws Exception {
        // For a 20 s lease LeasePolicy puts renewal at half, 10 s after the reply, so idling 11 s
        // passes it once and one heartbeat follows.
        server.leaseMillis = 20000;
        MainActivity activity = connected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        settle(() -> server.heartbeats.get() == 1);
        // Gives the worker time to apply the heartbeat reply before the clock moves on.
        Thread.sleep(300);
        // At 26 s, past the first 20 s expiry, the renewed lease keeps the connection up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(text(activity, R.id.status).startsWith("已连接"));
        server.renewals = false;
        // With renewals refused, 30 more seconds pass the last expiry; the service stops with the
        // lease-expired status and ends the connection once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle(() -> !MagicVpnService.busy);
        assertEquals("连接授权已到期", text(activity, R.id.status));
        assertEquals(1, server.ended.size());
    }

    /** Hands the STOP the app sent to the service and checks the connection ended at the stand-in. */
    private void handStop(MainActivity activity) throws Exception {
        // startNext passes STOP to the running service instead of creating a new one.
        startNext();
        settle(() -> !MagicVpnService.busy);
        assertEquals("已断开", text(activity, R.id.status));
        assertEquals(1, server.ended.size());
    }

    @Test public void disconnectsFromTheScreen() throws Exception {
        MainActivity activity = connected();
        activity.findViewById(R.id.disconnect).performClick();
        handStop(activity);
        // Once stopped, connect is enabled again.
        assertTrue(activity.findViewById(R.id.connect).isEnabled());
    }

    @Test public void disconnectsFromTheNotification() throws Exception {
        MainActivity activity = connected();
        Notification.Action action = notification().actions[0];
        assertEquals("断开", action.title);
        // The action sends STOP through its PendingIntent, the same start the screen's button
        // makes.
        action.actionIntent.send();
        handStop(activity);
    }

    @Test public void testsEveryNode() throws Exception {
        MainActivity activity = signedIn();
        activity.findViewById(R.id.test).performClick();
        startNext();
        settle(() -> !MagicVpnService.busy);
        // One run covers all three nodes, and each probe's connection is ended at the server.
        assertEquals("测试完成 · 3 条", text(activity, R.id.status));
        assertEquals("v3", MagicVpnService.testResults.get("tokyo").version);
        assertTrue(MagicVpnService.testResults.get("tokyo").latency > 0);
        // hongkong is recorded as -1, which render shows as unavailable.
        assertEquals(-1, MagicVpnService.testResults.get("hongkong").latency);
        assertTrue(((String) ((ListView) activity.findViewById(R.id.nodes)).getItemAtPosition(0)).matches("东京 01 · \\d+ ms"));
        assertEquals(3, server.ended.size());
    }

    @Test public void refusesAStartWithoutConsent() throws Exception {
        // A non-null prepare result means consent is missing; the service stops itself before any
        // request.
        ShadowVpnService.setPrepareResult(new Intent());
        start(new Intent().putExtra("node_id", "tokyo"));
        assertEquals("请先授权VPN连接。", MagicVpnService.status);
        assertTrue(shadowOf(services.get(0).get()).isStoppedBySelf());
        assertTrue(server.hits.isEmpty());
    }

    @Test public void stopsOnTestExtrasOutsideTheLimits() throws Exception {
        ArrayList<String> one = new ArrayList<>(Collections.singletonList("tokyo")), none = new ArrayList<>();
        ArrayList<String> longId = new ArrayList<>(Collections.singletonList("x".repeat(201)));
        // Refused in turn: no lists, empty lists, lists of different lengths, and an id of 201
        // characters.
        for (Intent bad : Arrays.asList(new Intent(MagicVpnService.TEST),
                new Intent(MagicVpnService.TEST).putStringArrayListExtra("node_ids", none).putStringArrayListExtra("node_versions", none),
                new Intent(MagicVpnService.TEST).putStringArrayListExtra("node_ids", one).putStringArrayListExtra("node_versions", none),
                new Intent(MagicVpnService.TEST).putStringArrayListExtra("node_ids", longId).putStringArrayListExtra("node_versions", one))) {
            assertTrue(shadowOf(start(bad).get()).isStoppedBySelf());
            // busy is left clear after each refused start.
            assertFalse(MagicVpnService.busy);
        }
        assertTrue(server.hits.isEmpty());
    }

    private void test(String... idsAndVersions) throws Exception {
        ArrayList<String> ids = new ArrayList<>(), versions = new ArrayList<>();
        // Arguments alternate id and version.
        for (int i = 0; i < idsAndVersions.length; i += 2) { ids.add(idsAndVersions[i]); versions.add(idsAndVersions[i + 1]); }
        start(new Intent(MagicVpnService.TEST).putStringArrayListExtra("node_ids", ids).putStringArrayListExtra("node_versions", versions));
        settle(() -> !MagicVpnService.busy);
    }

    @Test public void goesOnAfterA404ButEndsOnAnotherFailure() throws Exception {
        new ApiClient(store()).register("dave", "secret1");
        // gone is unknown to the server; its 404 records -1 and the run goes on to tokyo, counting
        // both.
        test("gone", "v1", "tokyo", "v3");
        assertEquals("测试完成 · 2 条", MagicVpnService.status);
        assertEquals(-1, MagicVpnService.testResults.get("gone").latency);
        long measured = MagicVpnService.testResults.get("tokyo").latency;
        // Any other failure, here 402, ends the run with its message and leaves tokyo's earlier
        // result untouched.
        server.outage = 402;
        test("tokyo", "v3");
        assertEquals("服务未开通或已到期。", MagicVpnService.status);
        assertEquals(measured, MagicVpnService.testResults.get("tokyo").latency);
    }

    @Test public void endsTheConnectionOnRevoke() throws Exception {
        MainActivity activity = connected();
        // onRevoke is called directly on the running service, which ends the connection and
        // reports the revoke.
        services.get(0).get().onRevoke();
        settle(() -> !MagicVpnService.busy);
        assertEquals("VPN授权已撤销", text(activity, R.id.status));
        assertEquals(1, server.ended.size());
    }
}
