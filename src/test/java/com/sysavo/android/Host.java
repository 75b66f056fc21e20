package com.sysavo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavo.stub.ShadowVpnBuilder;
import com.sysavo.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the device does around the app in these tests: the stand-in server, the main looper, started services. */
abstract class Host {
    StubServer server;
    final List<ServiceController<MagicVpnService>> services = new ArrayList<>();

    @Before public void host() throws Exception {
        server = new StubServer();
        Arrays.fill(ApiClient.ORIGINS, server.origin());
        MagicVpnService.status = "未连接"; MagicVpnService.connected = MagicVpnService.busy = MagicVpnService.testing = false;
        MagicVpnService.splitMode = true; MagicVpnService.testResults.clear();
        for (List<String> list : Arrays.asList(ShadowVpnBuilder.addresses, ShadowVpnBuilder.routes, ShadowVpnBuilder.dnsServers, ShadowVpnBuilder.disallowed)) list.clear();
    }

    @After public void unhost() throws Exception {
        for (ServiceController<MagicVpnService> service : services) service.destroy();
        settle(() -> !MagicVpnService.busy);
        server.close();
    }

    /** Idles the main looper until the condition holds, while worker threads do their part. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    static SessionStore store() { return new SessionStore(RuntimeEnvironment.getApplication()); }

    static String text(MainActivity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Registers a fresh account, then opens the screen signed in with its nodes listed. */
    MainActivity signedIn() throws Exception {
        new ApiClient(store()).register("user" + System.nanoTime() % 100000, "secret1");
        MainActivity activity = open();
        ListView nodes = activity.findViewById(R.id.nodes);
        settle(() -> nodes.getCount() == 3);
        return activity;
    }

    /** Hands the next service start the app asked for to the service, as the system would. */
    ServiceController<MagicVpnService> startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (!services.isEmpty() && intent.getAction() != null && intent.getAction().equals(MagicVpnService.STOP)) return services.get(services.size() - 1).withIntent(intent).startCommand(0, 2);
        return start(intent);
    }

    /** Creates a service and starts it with the intent, as the system does for a first start. */
    ServiceController<MagicVpnService> start(Intent intent) {
        ServiceController<MagicVpnService> service = Robolectric.buildService(MagicVpnService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }
}
