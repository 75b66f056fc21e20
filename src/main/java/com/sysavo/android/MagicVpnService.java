/*
 * Runs either one VPN connection or a batch of node latency tests through an embedded libbox core,
 * and publishes progress through static fields and a broadcast scoped to this package.
 * onStartCommand checks the request on the main thread and hands the work to a single worker
 * thread. The worker opens a server session, applies its lease, starts the core with a generated
 * config and a free loopback port, then times a request through that port as an HTTP proxy. A
 * main-thread watchdog checks the lease each second and queues renewals on the same worker.
 * Cancellation goes through stop, which queues core shutdown and session release behind the
 * worker's current task.
 */
package com.sysavo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MagicVpnService extends VpnService implements PlatformInterface, CommandServerHandler {
    /**
     * UPDATE is broadcast by publish and is limited to this package; STOP and TEST are actions
     * handled by onStartCommand.
     */
    static final String UPDATE = "com.sysavo.android.UPDATE";
    static final String STOP = "com.sysavo.android.STOP";
    static final String TEST = "com.sysavo.android.TEST";
    /**
     * Volatile because these are written on both the main and worker threads and read elsewhere.
     * busy stays true from an accepted start until stop's last main-thread step, and
     * onStartCommand ignores new requests while it is set.
     */
    static volatile String status = "未连接";
    static volatile boolean connected, busy, testing, splitMode = true;
    static volatile long latency = -1;
    static volatile String activeNodeId;
    /**
     * Latest test result per node id: latency 0 while the node is being measured, -1 when it was
     * unreachable, otherwise measured milliseconds of at least 1.
     */
    static final Map<String, TestResult> testResults = new ConcurrentHashMap<>();
    /**
     * Being single-threaded, this runs setup, tests, renewals and stop's cleanup strictly in turn,
     * so a cleanup queued by stop waits for the running start or test task to return.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LeasePolicy lease = new LeasePolicy();
    /**
     * tun is written only in methods synchronized on this service, so stop and openTun cannot
     * interleave; connectionId names the current server session until release clears it.
     */
    private ParcelFileDescriptor tun; private CommandServer core; private ApiClient api;
    private String connectionId; private String label = "MagicLink"; private volatile Network underlying;
    private ConnectivityManager networks; private ConnectivityManager.NetworkCallback callback;
    /**
     * stopRequested is set once by stop and reset only when onStartCommand accepts a new start.
     * checkRequest holds the in-flight verification request so stop can disconnect it and unblock
     * the worker.
     */
    private volatile boolean stopRequested; private volatile HttpsURLConnection checkRequest;
    /**
     * Runs every second on the main thread until stop removes it or it sees stopRequested. It
     * stops the service on lease expiry and, outside tests, queues a renewal once renewAt is
     * reached. Moving renewAt 5000 ms ahead before the request limits retries of a failed or slow
     * renewal to one every five seconds. The reply is applied only if the service is still
     * running, the lease is still valid and the server still requires one.
     */
    private final Runnable watchdog = new Runnable() { public void run() { if (stopRequested) return;
        long now=SystemClock.elapsedRealtime(); if (lease.expired(now)) { stop("连接授权已到期"); return; }
        if (!testing && lease.required && now>=lease.renewAt) { lease.renewAt=now+5000;
            worker.execute(() -> { try { JSONObject reply=api.renew(connectionId); if (!stopRequested && !lease.expired(SystemClock.elapsedRealtime()) && reply.optBoolean("lease_required")) lease.apply(reply, SystemClock.elapsedRealtime(), System.currentTimeMillis()); } catch (Exception ignored) { } }); }
        main.postDelayed(this, 1000); } };
    @Override public void onCreate() { super.onCreate(); api=new ApiClient(new SessionStore(this)); networks=getSystemService(ConnectivityManager.class); }
    /**
     * Updates only the shared status and the broadcast; callers refresh the notification
     * themselves.
     */
    private void publish(String s) { status=s; sendBroadcast(new Intent(UPDATE).setPackage(getPackageName())); }
    /**
     * Builds the notification from the current label and status. Creating an existing channel id
     * again is treated by Android as an update, so repeating it is harmless. The 断开 action sends
     * STOP back to this service.
     */
    private Notification notification() { NotificationManager nm=getSystemService(NotificationManager.class); nm.createNotificationChannel(new NotificationChannel("vpn","VPN连接",NotificationManager.IMPORTANCE_LOW));
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,MagicVpnService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this,"vpn").setSmallIcon(R.drawable.ic_vpn).setContentTitle(label).setContentText(status).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,"断开",stop).build()).build(); }
    /**
     * STOP is handled before startForeground, so a stop request does not put the service back into
     * the foreground.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { if (intent==null) { stopSelf(); return START_NOT_STICKY; }
        if (STOP.equals(intent.getAction())) { stop(testing?"测试已停止":"已断开"); return START_NOT_STICKY; }
        // This runs before the busy check, so every non-STOP start shows the notification even
        // when the request is then ignored.
        startForeground(1,notification());
        if(busy)return START_NOT_STICKY;
        // Requires parallel id and version lists of equal size with 1 to 1000 entries. Ids must be
        // non-empty and at most 200 characters; versions must be non-null and at most 128
        // characters, and may be empty. For example, three ids with two versions are rejected and
        // the service stops.
        if(TEST.equals(intent.getAction())) { ArrayList<String> nodes=intent.getStringArrayListExtra("node_ids"),versions=intent.getStringArrayListExtra("node_versions"); if(nodes==null||versions==null||nodes.isEmpty()||nodes.size()>1000||versions.size()!=nodes.size()||nodes.stream().anyMatch(s->s==null||s.isEmpty()||s.length()>200)||versions.stream().anyMatch(s->s==null||s.length()>128)) { stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();return START_NOT_STICKY; } label="线路测试"; busy=true;testing=true;connected=false;stopRequested=false;activeNodeId=null; publish("正在测试 0/"+nodes.size());startForeground(1,notification()); worker.execute(() -> testNodes(nodes,versions)); return START_NOT_STICKY; }
        // prepare returns a consent intent while the user has not allowed this app to run a VPN,
        // so the start is abandoned.
        if(prepare(this)!=null) { publish("请先授权VPN连接。"); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
        // Flags are reset before the task is queued so readers see the connecting state at once;
        // split defaults to true and is mirrored into splitMode.
        String node=intent.getStringExtra("node_id"); if(node==null||node.isEmpty()||node.length()>200) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; } label=intent.getStringExtra("node_name")==null?"MagicLink":intent.getStringExtra("node_name"); busy=true;connected=false;stopRequested=false;latency=-1;activeNodeId=node; publish("正在连接");startForeground(1,notification()); boolean split=intent.getBooleanExtra("split",true); splitMode=split; worker.execute(() -> start(node,split));
        return START_NOT_STICKY; }
    /**
     * On the worker, any failure is sent to stop with either the ApiClient failure's message or a
     * generic retry message.
     */
    private void start(String node,boolean split) { try { JSONObject session=api.begin(node); connectionId=session.getString("connection_id");
            // A lease that is already expired when it arrives is treated as an ApiClient failure
            // with status 402, so that failure's message is shown.
            if(stopRequested) { release(); return; } lease.apply(session,SystemClock.elapsedRealtime(),System.currentTimeMillis()); if(lease.expired(SystemClock.elapsedRealtime())) throw new ApiClient.Failure(402); main.post(watchdog);
            // If stop ran during openCore, returning here leaves core shutdown and release to the
            // cleanup task that stop queued on this worker.
            int port=openCore(session,split,false); if(stopRequested) return; long elapsed=verifyRoute(port); if(stopRequested||lease.expired(SystemClock.elapsedRealtime())) { main.post(()-> stop("连接授权已到期")); return; }
            // latency is written before the volatile connected flag, so a reader that sees
            // connected also sees the time. The posted update rechecks stopRequested so a late
            // success cannot overwrite a stop message.
            latency=elapsed; connected=true; main.post(() -> { if (!stopRequested) { publish("已连接 · "+latency+" ms"); getSystemService(NotificationManager.class).notify(1,notification()); } });
        } catch (Exception e) { Log.e("MagicLinkVPN","VPN start failed",e); String message=e instanceof ApiClient.Failure?e.getMessage():"连接失败，请刷新线路后重试。"; main.post(() -> stop(message)); } }
    /**
     * Finds a free loopback port by binding port 0 and closing the socket; the port goes into the
     * config and is later used by verifyRoute as the HTTP proxy.
     */
    private int openCore(JSONObject session,boolean split,boolean probe) throws Exception { var setup=new SetupOptions(); setup.setBasePath(getFilesDir().getAbsolutePath()); setup.setWorkingPath(getCacheDir().getAbsolutePath()); setup.setTempPath(getCacheDir().getAbsolutePath()); setup.setCommandServerSecret(UUID.randomUUID().toString()); setup.setLogMaxLines(20); setup.setFixAndroidStack(true); Libbox.setup(setup); int local; try (ServerSocket bind=new ServerSocket(0,1,InetAddress.getLoopbackAddress())) { local=bind.getLocalPort(); }
        // probe selects the test config and ignores split. The config is checked before any server
        // exists. The server is created under the same lock stop takes, so once stopRequested is
        // set no new core appears and the caller gets an InterruptedException instead. Returns the
        // chosen port.
        String config=(probe?CoreConfig.probe(this,session.getJSONObject("outbound"),local):CoreConfig.build(this,session.getJSONObject("outbound"),split,local)).toString(); Libbox.checkConfig(config); CommandServer server; synchronized(this) { if(stopRequested) throw new InterruptedException(); server=core=new CommandServer(this,this); } server.start(); core.startOrReloadService(config,new OverrideOptions()); return local; }
    // Checks each URL through the local HTTP proxy in turn and returns the first successful round-trip time.
    private long verifyRoute(int port) throws Exception { Exception last=null; for(String target:new String[] {"https://www.gstatic.com/generate_204","https://www.cloudflare.com/cdn-cgi/trace"}){ if(stopRequested)throw new InterruptedException(); long started=SystemClock.elapsedRealtime(); HttpsURLConnection request=(HttpsURLConnection)new URL(target).openConnection(new Proxy(Proxy.Type.HTTP,new InetSocketAddress("127.0.0.1",port))); checkRequest=request; try { request.setConnectTimeout(5000); request.setReadTimeout(8000); request.setInstanceFollowRedirects(false); int status=request.getResponseCode(); if(target.contains("gstatic.com")) { if(status!=204) throw new IOException("Unexpected test response"); } else if(status!=200) { throw new IOException("Unexpected test response"); } else { try(InputStream in=request.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] b=new byte[1024]; int n; while((n=in.read(b))!=-1){if(out.size()+n>4096)throw new IOException("Test response too large");out.write(b,0,n);} if(!Pattern.compile("(?m)^ip=[0-9a-fA-F:.]+\\r?$").matcher(out.toString("UTF-8")).find())throw new IOException("Invalid test response");}} return Math.max(1,SystemClock.elapsedRealtime()-started); } catch(Exception e){last=e;} finally { checkRequest=null; request.disconnect(); } } throw last;}
    /**
     * Does nothing without a core. Each close step swallows its own failure, so the second step
     * still runs and core is always cleared.
     */
    private void closeCore() { if(core!=null) { try { core.closeService(); } catch (Exception ignored) { } try { core.close(); } catch (Exception ignored) { } core=null; } }
    // A node that could not be measured gets its previous result back.
    private void testNodes(ArrayList<String> nodes,ArrayList<String> versions) { int tested=0; String message="测试完成"; for(int i=0;i<nodes.size()&&!stopRequested;i++) { String id=nodes.get(i),version=versions.get(i); TestResult oldResult=testResults.put(id,new TestResult(version,0)); publish("正在测试 "+(i+1)+"/"+nodes.size()); boolean completed=false;
        // A break here still runs the finally block, which releases the probe session and restores
        // the old result.
        try { JSONObject session=api.probe(id); connectionId=session.getString("connection_id"); if(stopRequested)break; lease.apply(session,SystemClock.elapsedRealtime(),System.currentTimeMillis()); main.post(watchdog); long elapsed=verifyRoute(openCore(session,false,true)); if(stopRequested||lease.expired(SystemClock.elapsedRealtime()))break; testResults.put(id,new TestResult(version,elapsed)); completed=true; }
        catch(ApiClient.Failure e) { if(e.status!=404) { message=e.getMessage(); break; } if(!stopRequested) { testResults.put(id,new TestResult(version,-1)); completed=true; } }
        catch(Exception ignored) { if(!stopRequested) { testResults.put(id,new TestResult(version,-1)); completed=true; } }
        finally { main.removeCallbacks(watchdog); closeCore(); release(); if(!completed){ if(oldResult==null)testResults.remove(id);else testResults.put(id,oldResult); } }
        // tested also counts nodes recorded as unreachable (-1), so it is the number of nodes that
        // got a fresh result.
        if(completed)tested++; publish("正在测试 "+tested+"/"+nodes.size()); }
        // Example: three nodes, two measured and one unreachable, give the completion text with 3.
        // A non-404 failure on the second node gives that failure's message instead.
        String finish=message.equals("测试完成")?"测试完成 · "+tested+" 条":message; main.post(() -> stop(finish)); }
    /**
     * connectionId is cleared before the end call so a later release cannot end the same session
     * twice; errors from end are ignored.
     */
    private void release() { String id=connectionId; connectionId=null; try { api.end(id); } catch (Exception ignored) { } }
    /**
     * Every shown caller runs this on the main thread, and only the first call acts. The tunnel is
     * closed under the lock shared with openTun, and the in-flight check is disconnected to
     * unblock verifyRoute. Core shutdown and release then run on the worker after the current
     * task. Only after that are the flags reset and busy cleared, so new starts are accepted from
     * then on. The status is published twice: once at once and once after cleanup.
     */
    private void stop(String s) { synchronized(this) { if(stopRequested) return; stopRequested=true; connected=false; if(tun!=null){ try{tun.close();}catch(Exception ignored){} tun=null; } } main.removeCallbacks(watchdog); publish(s); HttpsURLConnection current=checkRequest; if(current!=null)current.disconnect(); worker.execute(() -> { closeCore(); release(); main.post(() -> { busy=false;testing=false;connected=false;activeNodeId=null;stopForeground(STOP_FOREGROUND_REMOVE); publish(s); stopSelf(); }); }); }
    @Override public void onRevoke() { main.post(() -> stop("VPN授权已撤销")); }
    /**
     * shutdown still runs tasks already queued, so stop's cleanup completes before the worker
     * thread ends.
     */
    @Override public void onDestroy() { if(!stopRequested)stop("已断开"); main.removeCallbacks(watchdog); worker.shutdown(); super.onDestroy(); }
    /**
     * No tunnel is opened while testing, so the core's sockets are protected only during a real
     * connection. A failed protect makes that socket fail.
     */
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return !testing; }
    @Override public void autoDetectInterfaceControl(int fd) throws Exception { if(!testing&&!protect(fd)) throw new IllegalStateException("Socket protection failed"); }
    /**
     * Refuses during tests or after a stop; being synchronized with stop, it never establishes a
     * tunnel after stop has closed tun.
     */
    @Override public synchronized int openTun(TunOptions options) throws Exception { if(testing||stopRequested)throw new IllegalStateException("Connection cancelled"); Builder b=new Builder().setSession(label).setMtu(options.getMTU()); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)b.setMetered(false);
        // Addresses and routes are copied from the core's IPv4 iterators, then its IPv6 iterators.
        RoutePrefixIterator iterator=options.getInet4Address(); while(iterator.hasNext()) { var p=iterator.next(); b.addAddress(p.address(),p.prefix()); } iterator=options.getInet6Address(); while(iterator.hasNext()) { var p=iterator.next(); b.addAddress(p.address(),p.prefix()); }
        iterator=options.getInet4RouteRange(); while(iterator.hasNext()) { var p=iterator.next(); b.addRoute(p.address(),p.prefix()); } iterator=options.getInet6RouteRange(); while(iterator.hasNext()) { var p=iterator.next(); b.addRoute(p.address(),p.prefix()); }
        // Excluding this app keeps its own connections, including the ApiClient calls, out of the
        // tunnel.
        b.addDnsServer(options.getDNSServerAddress().getValue()); b.addDisallowedApplication(getPackageName());
        b.setConfigureIntent(PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE));
        // establish returns null when VPN consent is no longer held, which is reported to the core
        // as a failure.
        if(underlying!=null)b.setUnderlyingNetworks(new Network[]{underlying}); tun=b.establish(); if(tun==null)throw new IllegalStateException("VPN permission revoked"); return tun.getFd(); }
    /**
     * Returns the active network if it is not a VPN, else the first network with internet that is
     * not a VPN, else null; the active network's internet capability is not checked.
     */
    private Network physical() { Network active=networks.getActiveNetwork(); NetworkCapabilities capabilities=active==null?null:networks.getNetworkCapabilities(active);
        if(capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return active;
        for(Network network:networks.getAllNetworks()) { capabilities=networks.getNetworkCapabilities(network); if(capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return network; } return null; }
    /**
     * Each callback recomputes the physical network rather than using the one passed in. It
     * reports that network's interface name and index to the core and, outside tests, makes it the
     * VPN's underlying network. No network or a lookup failure reports an empty name with index
     * -1.
     */
    @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) { callback=new ConnectivityManager.NetworkCallback() { private void changed() { underlying=physical(); LinkProperties properties=underlying==null?null:networks.getLinkProperties(underlying); try { String name=properties==null?null:properties.getInterfaceName(); NetworkInterface i=name==null?null:NetworkInterface.getByName(name); listener.updateDefaultInterface(name==null?"":name,i==null?-1:i.getIndex(),false,false); if(!testing)setUnderlyingNetworks(underlying==null?null:new Network[]{underlying}); } catch(Exception ignored) { listener.updateDefaultInterface("",-1,false,false); } }
        @Override public void onAvailable(Network n) { changed(); } @Override public void onLost(Network n) { changed(); } @Override public void onLinkPropertiesChanged(Network n, LinkProperties p) { changed(); } };
        // The explicit onAvailable call sends the current network to the core right after
        // registration.
        networks.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),callback); underlying=physical(); if(underlying!=null)callback.onAvailable(underlying); }
    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) { if(callback!=null) { networks.unregisterNetworkCallback(callback); callback=null; } }
    /**
     * Single-pass iterator; len returns the full size even after items have been read.
     */
    private static StringIterator strings(List<String> values) { var iterator=values.iterator(); return new StringIterator() { public int len(){return values.size();} public boolean hasNext(){return iterator.hasNext();} public String next(){return iterator.next();} }; }
    @Override public NetworkInterfaceIterator getInterfaces() throws Exception { List<io.nekohasekai.libbox.NetworkInterface> all=new ArrayList<>();
        // Flag bits are combined from the up, loopback and multicast states. Each address loses
        // its zone suffix and gains its prefix length, so fe80::1%wlan0 with prefix 64 becomes
        // fe80::1/64. Every interface gets the same type and no DNS servers.
        for(NetworkInterface n:Collections.list(NetworkInterface.getNetworkInterfaces())) { var item=new io.nekohasekai.libbox.NetworkInterface(); item.setName(n.getName()); item.setIndex(n.getIndex()); item.setMTU(n.getMTU()); item.setFlags((n.isUp()?65:0)|(n.isLoopback()?8:0)|(n.supportsMulticast()?4096:0)); List<String> addresses=new ArrayList<>(); for(InterfaceAddress address:n.getInterfaceAddresses()) addresses.add(address.getAddress().getHostAddress().split("%")[0]+"/"+address.getNetworkPrefixLength()); item.setAddresses(strings(addresses)); item.setType(3); item.setDNSServer(strings(Collections.emptyList())); all.add(item); }
        var iterator=all.iterator(); return new NetworkInterfaceIterator() { public boolean hasNext(){return iterator.hasNext();} public io.nekohasekai.libbox.NetworkInterface next(){return iterator.next();} }; }
    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean includeAllNetworks() { return false; }
    /**
     * Resolves through the physical network, bypassing the VPN. "ip4" keeps only IPv4 results and
     * any other network value keeps only non-IPv4 results; they are returned one per line. A
     * missing network or any error reports error code 3.
     */
    @Override public LocalDNSTransport localDNSTransport() { return new LocalDNSTransport() { public void lookup(ExchangeContext context,String network,String domain) { try { Network n=physical(); if(n==null)throw new UnknownHostException(); List<String> values=new ArrayList<>(); for(InetAddress address:n.getAllByName(domain)) if((network.equals("ip4")==(address instanceof Inet4Address))) values.add(address.getHostAddress()); context.success(String.join("\n",values)); } catch(Exception e){context.errorCode(3);} }
        public void exchange(ExchangeContext context,byte[] message) { throw new UnsupportedOperationException(); } public boolean raw(){return false;} }; }
    @Override public boolean useProcFS() { return false; }
    @Override public ConnectionOwner findConnectionOwner(int network,String source,int sourcePort,String destination,int destinationPort) { throw new UnsupportedOperationException(); }
    /**
     * A reload request from the core ends the connection and asks the user to reconnect instead of
     * reloading in place.
     */
    @Override public void serviceReload() { main.post(() -> stop("请重新连接线路")); }
    @Override public void serviceStop() { main.post(() -> stop("已断开")); }
    /**
     * The remaining hooks report defaults or do nothing: no system proxy, empty Wi-Fi state, no
     * extra certificates, and core notifications are dropped.
     */
    @Override public SystemProxyStatus getSystemProxyStatus() { return new SystemProxyStatus(); }
    @Override public void setSystemProxyEnabled(boolean enabled) { }
    @Override public void writeDebugMessage(String message) { Log.d("MagicLinkCore",message); }
    @Override public void clearDNSCache() { }
    @Override public WIFIState readWIFIState() { return new WIFIState("",""); }
    @Override public StringIterator systemCertificates() { return strings(Collections.emptyList()); }
    @Override public void sendNotification(io.nekohasekai.libbox.Notification n) { }

    /**
     * Immutable pair of the version sent with the test request and the latency value described on
     * testResults.
     */
    static final class TestResult { final String version; final long latency; TestResult(String version,long latency){this.version=version;this.latency=latency;} }
}
