/*
 * Robolectric tests drive the sign-in screen against the server from Host: a wrong password then
 * the right one, local refusal of a bad registration, session restore on reopening, sign-out
 * despite a failing call, and how rows show support and test results. Accounts are created
 * straight through ApiClient, which keeps their token in the shared SessionStore.
 */
package com.sysavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Host {
    private static void type(MainActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    @Test public void signsInAfterAWrongPassword() throws Exception {
        new ApiClient(store()).register("alice", "secret1");
        // Registering stored a token; clearing it makes the screen open signed out.
        store().token(null);
        MainActivity activity = open();
        type(activity, "alice", "wrong-one");
        activity.findViewById(R.id.login).performClick();
        // The 401 reply carries the invalid-credentials message.
        settle(() -> text(activity, R.id.status).equals("账号、密码或登录状态无效，请重新登录。"));
        type(activity, "alice", "secret1");
        activity.findViewById(R.id.login).performClick();
        settle(() -> text(activity, R.id.status).equals("登录成功"));
        assertEquals("alice", text(activity, R.id.user));
        // Three rows show that show fetched the node list after login.
        assertEquals(3, ((ListView) activity.findViewById(R.id.nodes)).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.form).getVisibility());
        assertTrue(store().token() != null);
    }

    @Test public void registersOnlyAValidName() throws Exception {
        MainActivity activity = open();
        type(activity, "a b", "secret1");
        activity.findViewById(R.id.register).performClick();
        // Checked without settle because the refusal happens on the click itself, and no request
        // reaches the server.
        assertEquals("用户名需3-15个字符且不含空格，密码需6-20位。", text(activity, R.id.status));
        assertTrue(server.hits.isEmpty());
        type(activity, "bob", "secret1");
        activity.findViewById(R.id.register).performClick();
        settle(() -> text(activity, R.id.status).equals("注册成功"));
        assertEquals("bob", text(activity, R.id.user));
    }

    @Test public void reopensSignedIn() throws Exception {
        // The token left by register is what onCreate uses to restore the session.
        new ApiClient(store()).register("carol", "secret1");
        MainActivity activity = open();
        settle(() -> text(activity, R.id.user).equals("carol"));
        settle(() -> ((ListView) activity.findViewById(R.id.nodes)).getCount() == 3);
    }

    @Test public void signsOutEvenWhenTheCallFails() throws Exception {
        MainActivity activity = signedIn();
        // Every call now gets 500, yet the screen still signs out and the stored token is gone.
        server.outage = 500;
        activity.findViewById(R.id.logout).performClick();
        settle(() -> activity.findViewById(R.id.form).getVisibility() == View.VISIBLE);
        assertNull(store().token());
        assertEquals(1, (int) server.hits.get("/api/auth/logout"));
    }

    @Test public void listsNodesWithTheirSupportAndLastResult() throws Exception {
        MagicVpnService.testResults.put("tokyo", new MagicVpnService.TestResult("v3", 42));
        // hongkong's result carries an old version, so its row shows no latency.
        MagicVpnService.testResults.put("hongkong", new MagicVpnService.TestResult("v0", 7));
        ListView nodes = signedIn().findViewById(R.id.nodes);
        assertEquals("东京 01 · 42 ms", nodes.getItemAtPosition(0));
        assertEquals("香港 02", nodes.getItemAtPosition(1));
        assertEquals("奥斯陆 03 · wireguard（不支持）", nodes.getItemAtPosition(2));
    }
}
