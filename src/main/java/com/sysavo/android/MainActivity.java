/*
 * Runs the app's single screen: account sign-in, the node list, the VPN controls and the update
 * check. Network work goes to the worker pool, either through off or directly, and each result is
 * posted to the main thread, which alone changes views, nodes and signedIn. The VPN itself runs in
 * MagicVpnService; the screen starts it with intents, reads its static status, busy flag and test
 * results, and re-renders whenever the service broadcasts UPDATE. Connecting needs a checked node
 * and VPN consent, gathered in connect and finished in onActivityResult.
 */
package com.sysavo.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: sign in or register, the account and its nodes, the VPN controls that
 * drive MagicVpnService, and the update check. Network calls run on the worker; their results are
 * posted back to the main thread.
 */
public final class MainActivity extends Activity {
    /**
     * A cached pool adds threads as jobs overlap, so a long download does not hold up a sign-in or
     * logout call.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Results come back through this handler because only the main thread may touch views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on destroy and passed to the download, which then stops with InterruptedIOException
     * instead of finishing for a closed screen.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Read and written only on the main thread; render makes one row per entry in the same order,
     * so a checked row's position indexes this list.
     */
    private final List<JSONObject> nodes = new ArrayList<>();
    private ApiClient api; private ArrayAdapter<String> rows; private JSONObject chosen; private boolean signedIn;
    private EditText account, password; private TextView status, user; private ListView list; private Switch split;
    private View form, panel, logout, connect, disconnect, test, update;
    /**
     * The service updates its static status and flags, then broadcasts; this copies the status
     * onto the screen and refreshes controls and rows.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { status.setText(MagicVpnService.status); render(); } };
    /**
     * Lets network work throw checked exceptions, which off turns into a status message.
     */
    private interface Job { void run() throws Exception; }

    @Override protected void onCreate(Bundle state) { super.onCreate(state); setContentView(R.layout.activity_main); SessionStore store=new SessionStore(this); api=new ApiClient(store);
        account=findViewById(R.id.account); password=findViewById(R.id.password); status=findViewById(R.id.status); user=findViewById(R.id.user); list=findViewById(R.id.nodes); split=findViewById(R.id.split);
        form=findViewById(R.id.form); panel=findViewById(R.id.panel); logout=findViewById(R.id.logout); connect=findViewById(R.id.connect); disconnect=findViewById(R.id.disconnect); test=findViewById(R.id.test); update=findViewById(R.id.update);
        // The split switch starts from MagicVpnService.splitMode rather than from a fixed default.
        rows=new ArrayAdapter<>(this,android.R.layout.simple_list_item_single_choice,new ArrayList<>()); list.setAdapter(rows); split.setChecked(MagicVpnService.splitMode);
        findViewById(R.id.login).setOnClickListener(v -> signIn(false)); findViewById(R.id.register).setOnClickListener(v -> signIn(true));
        // The token is cleared even when the call fails, so the screen signs out either way.
        logout.setOnClickListener(v -> worker.execute(() -> { try { api.logout(); } catch (Exception ignored) { } main.post(() -> { signedIn=false; nodes.clear(); status.setText("已退出登录"); render(); }); }));
        connect.setOnClickListener(v -> connect()); test.setOnClickListener(v -> test()); update.setOnClickListener(v -> checkUpdate());
        // STOP reaches the already running service as another start command.
        disconnect.setOnClickListener(v -> startService(new Intent(this,MagicVpnService.class).setAction(MagicVpnService.STOP)));
        // Not exported, so only this app's broadcasts reach the receiver; the first render shows
        // the form or the service's current state before any reply.
        registerReceiver(receiver,new IntentFilter(MagicVpnService.UPDATE),RECEIVER_NOT_EXPORTED); status.setText(MagicVpnService.status); render();
        // A stored token restores the session: me names the user, then show fetches the nodes; if
        // either call fails, only the status line changes and the form stays.
        if(store.token()!=null) off(() -> show(api.me().getJSONObject("user"),null)); }
    /**
     * shutdown does not interrupt running jobs, so a download in progress learns of the close only
     * through cancelled.
     */
    @Override protected void onDestroy() { cancelled.set(true); unregisterReceiver(receiver); worker.shutdown(); super.onDestroy(); }
    /** Runs a network job off the main thread; a failure's message goes to the status line. */
    private void off(Job job) { worker.execute(() -> { try { job.run(); } catch (Exception e) { String message=e instanceof ApiClient.Failure?e.getMessage():"暂时连接失败，请检查网络后重试。"; main.post(() -> status.setText(message)); } }); }
    /**
     * The name is trimmed but the password is taken as typed; login sends any input, since only
     * registration is checked here.
     */
    private void signIn(boolean create) { String name=account.getText().toString().trim(),secret=password.getText().toString();
        // A bad name or password is refused here, before any request.
        if(create&&!ApiClient.validRegistration(name,secret)) { status.setText("用户名需3-15个字符且不含空格，密码需6-20位。"); return; }
        // The success message appears only once the nodes have loaded, because show posts it
        // together with the list.
        status.setText(create?"正在注册":"正在登录"); off(() -> show((create?api.register(name,secret):api.login(name,secret)).getJSONObject("user"),create?"注册成功":"登录成功")); }
    /** Shows the signed-in account and fetches its nodes. */
    private void show(JSONObject who,String message) throws Exception { JSONArray items=api.nodes().getJSONArray("nodes"); String name=who.getString("username");
        // Posted after both replies arrived, so the account never shows without its nodes; the
        // list is replaced, not appended to.
        main.post(() -> { signedIn=true; user.setText(name); nodes.clear(); for(int i=0;i<items.length();i++) nodes.add(items.optJSONObject(i)); if(message!=null)status.setText(message); render(); }); }
    /** Controls follow the service: while it connects, is connected or tests, only 断开 works. */
    private void render() { boolean idle=!MagicVpnService.busy; form.setVisibility(signedIn?View.GONE:View.VISIBLE); panel.setVisibility(signedIn?View.VISIBLE:View.GONE);
        // Connect and test need at least one node; while the service is busy only 断开 is enabled,
        // so split mode cannot change mid-connection or mid-test.
        connect.setEnabled(idle&&!nodes.isEmpty()); test.setEnabled(idle&&!nodes.isEmpty()); split.setEnabled(idle); logout.setEnabled(idle); disconnect.setEnabled(!idle);
        // Nodes CoreConfig cannot build stay listed, marked unsupported, so row positions still
        // match nodes.
        List<String> texts=new ArrayList<>(); for(JSONObject node:nodes) { String text=node.optString("name"),protocol=node.optString("protocol"); if(!CoreConfig.supports(protocol)) text+=" · "+protocol+"（不支持）";
            // A result counts only when its version equals the node's current one; latency 0 reads
            // as testing, below 0 as unavailable, else milliseconds. A v3 result of 42 on tokyo at
            // v3 gives 东京 01 · 42 ms, while a v0 result on a v3 node adds nothing.
            MagicVpnService.TestResult result=MagicVpnService.testResults.get(node.optString("id")); if(result!=null&&result.version.equals(node.optString("version"))) text+=result.latency==0?" · 测试中":result.latency<0?" · 不可用":" · "+result.latency+" ms"; texts.add(text); }
        rows.clear(); rows.addAll(texts); }
    /**
     * A position of -1 means no row is checked; the node is kept in chosen because consent may
     * finish in a later callback.
     */
    private void connect() { int position=list.getCheckedItemPosition(); if(position<0||position>=nodes.size()) { status.setText("请先选择线路"); return; } chosen=nodes.get(position);
        // prepare returns null when consent was already given, so the result path is entered at
        // once with RESULT_OK.
        Intent consent=VpnService.prepare(this); if(consent!=null) startActivityForResult(consent,1); else onActivityResult(1,RESULT_OK,null); }
    /**
     * Request code 1 is the consent request; without a chosen node there is nothing to start.
     */
    @Override protected void onActivityResult(int request,int result,Intent data) { if(request!=1||chosen==null) return; if(result!=RESULT_OK) { status.setText("请先授权VPN连接。"); return; }
        // The service receives only the node's id and name and the split choice.
        startForegroundService(new Intent(this,MagicVpnService.class).putExtra("node_id",chosen.optString("id")).putExtra("node_name",chosen.optString("name")).putExtra("split",split.isChecked())); }
    /**
     * ids and versions are parallel lists, index for index, so each result can be matched to the
     * version it measured.
     */
    private void test() { ArrayList<String> ids=new ArrayList<>(),versions=new ArrayList<>(); for(JSONObject node:nodes) { ids.add(node.optString("id")); versions.add(node.optString("version")); }
        startForegroundService(new Intent(this,MagicVpnService.class).setAction(MagicVpnService.TEST).putStringArrayListExtra("node_ids",ids).putStringArrayListExtra("node_versions",versions)); }
    /**
     * The button stays disabled until the final message is posted. The error mapping checks for
     * the text signature before the exception type, because a failed signature is itself a
     * GeneralSecurityException and needs its own message.
     */
    private void checkUpdate() { status.setText("正在检查更新"); update.setEnabled(false); worker.execute(() -> { String message;
        try { JSONObject found=ClientUpdate.check(); if(found.getString("version").equals(ClientUpdate.version(this))) message="已是最新版本";
            else { install(ClientUpdate.download(this,found,cancelled,percent -> main.post(() -> status.setText("正在下载更新 "+percent+"%")))); message="更新已下载，请确认安装"; } }
        catch(Exception e) { message=String.valueOf(e.getMessage()).contains("signature")?"更新签名无效，已拒绝。":e instanceof GeneralSecurityException?"更新校验失败，已拒绝。":e instanceof InterruptedIOException?"更新已取消":"检查更新失败，请稍后重试。"; }
        // message is copied into a final local for the lambda; the button is re-enabled on every
        // outcome.
        String shown=message; main.post(() -> { status.setText(shown); update.setEnabled(true); }); }); }
    /** Hands the verified APK to the system installer; it answers through onNewIntent. */
    private void install(File apk) throws Exception { PackageInstaller installer=getPackageManager().getPackageInstaller(); int id=installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        // The whole APK is written into one session and fsynced before commit, so the installer
        // reads a complete file.
        try(PackageInstaller.Session session=installer.openSession(id)) { try(OutputStream out=session.openWrite("update.apk",0,apk.length())) { Files.copy(apk.toPath(),out); session.fsync(out); }
            // The installer answers through this PendingIntent; it is mutable so the installer can
            // add its status and confirmation extras.
            session.commit(PendingIntent.getActivity(this,2,new Intent(this,MainActivity.class),PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender()); } }
    /** The installer asks the user to confirm through the intent it hands back. */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); Intent confirm=intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A missing status falls to a default other than pending user action, so only a real
        // confirmation request with an attached intent opens the system prompt.
        if(intent.getIntExtra(PackageInstaller.EXTRA_STATUS,1)==PackageInstaller.STATUS_PENDING_USER_ACTION&&confirm!=null) startActivity(confirm); }
}
