/*
 * Fetches a signed update description from each API origin in turn, checks its RSA signature and a
 * strict set of metadata fields, then downloads the APK into the cache directory and verifies it
 * before returning the file. The expected order is check() to get a verified update object, then
 * download() with that object. download() re-checks the APK fields itself and runs verifyApk() on
 * each temporary file before moving it into place. Both network loops walk ApiClient.ORIGINS,
 * remember the most recent non-security failure, and throw it only when no origin succeeds.
 */
package com.sysavo.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ClientUpdate {
    /**
     * Lowercase hex digest that must exactly equal both the signed metadata's certificate_sha256
     * field and the SHA-256 of the APK's single signer certificate, so the metadata and the
     * package have to agree.
     */
    static final String CERTIFICATE="876b4e459a6b1e5d934d9519defca5ec2ce86f2b1bb21187dfff23d85071727e";
    /**
     * Base64 X.509 SubjectPublicKeyInfo for an RSA key, parsed on every call to the one-argument
     * verify().
     */
    private static final String KEY="MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAyq1gQ7R3X7bm4Q4FedrsJNciK7yFZpL1qy97nyCXyHzVkHv6b9tFveqHLCX0M4p9+aksbiwD1apBRKFVDLa+bHck1WBVfVzpESXh2+Q1bvvozoUl59zbV7og5WedALYL9ISy0w6Uy1quph4X9pNYrrD8tOe0BV+A5PwK/FrG8iHo2z/MVBxEvoZPAsldPMzlEgYIq+2wlsOZ4m7C4B8SX1aeWo9PJYD0VCSgaPV5aO1UU8GbbUmGvZfJNAR4KBCWF4EGWQ5KpZChnlGKRGur/PLIuSGWAf6lxCVueOsP4m38h/i/br5YqkpT82vcpBKO5oxSMnYkn2WCTvTwfIJcw0IBkrDnxoL6+IgPd3IzDJ0PgamzaQNg0ZtmUbbGFZ9Am5q/Qn5ICqOxC3rH3UYASHpHNYTfKe0RG90JerHOcOxW8gDqs26OaWzcb2MZkqThp/3tkp3NZHrw2SSWRIbGeEaeRXBe3R3TG98t3H8m825wO5QDlyqSIux7U6w64jw5AgMBAAE=";
    static JSONObject verify(JSONObject envelope) throws Exception {
        return verify(envelope,KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(KEY,Base64.DEFAULT))));
    }
    /**
     * Bounds the text sizes, verifies the signature over the decoded payload bytes, and parses
     * JSON only after the signature passes. A missing field throws JSONException, not
     * GeneralSecurityException.
     */
    static JSONObject verify(JSONObject envelope,PublicKey key) throws Exception {
        String payloadText=envelope.getString("payload"),signatureText=envelope.getString("signature");
        // The caps bound the work done before decoding: 16384 Base64 characters decode to at most
        // 12288 payload bytes.
        if(payloadText.length()>16384||signatureText.length()>1024)throw new GeneralSecurityException("Invalid update envelope");
        byte[]payload=Base64.decode(payloadText,Base64.DEFAULT);
        Signature verifier=Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);verifier.update(payload);
        if(!verifier.verify(Base64.decode(signatureText,Base64.DEFAULT)))throw new GeneralSecurityException("Invalid update signature");
        JSONObject update=new JSONObject(new String(payload,StandardCharsets.UTF_8));
        String version=update.getString("version");
        JSONObject apk=update.getJSONObject("apk");
        String hash=apk.getString("sha256");
        // Example of passing values: version "1.2.3" with hash h must come with the exact path
        // /api/updates/android/1.2.3/h/…-v1.2.3.apk. notes must be empty, version_code must be in
        // 1..2100000000, and size must be in 1..134217728 bytes (128 MiB).
        if(!"android".equals(update.getString("platform"))||
                !"com.sysavo.android".equals(update.getString("package"))||
                !version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")||
                update.getLong("version_code")<1||update.getLong("version_code")>2100000000L||
                !update.getString("notes").isEmpty()||
                !CERTIFICATE.equals(update.getString("certificate_sha256"))||
                !hash.matches("[a-f0-9]{64}")||apk.getLong("size")<1||apk.getLong("size")>134217728||
                !apk.getString("path").equals("/api/updates/android/"+version+"/"+hash+"/MagicLink-Android-v"+version+".apk"))throw new GeneralSecurityException("Invalid Android update metadata");
        // Returns the parsed payload object itself, and check() adds an "origin" key to it.
        return update;
    }
    static JSONObject check() throws Exception {
        Exception failure=null;
        // The first origin whose request succeeds decides the result. Verification errors are not
        // caught, so a bad envelope from a reachable origin aborts the check instead of moving on.
        // With no origins at all, "No update route" is thrown.
        for(String origin:ApiClient.ORIGINS){JSONObject envelope;try{envelope=ApiClient.update(origin);}catch(Exception error){failure=error;continue;}return verify(envelope).put("origin",origin);}
        throw failure==null?new IOException("No update route"):failure;
    }
    static String version(Context context){
        // Looking up the app's own package should always succeed, so NameNotFoundException is
        // turned into an unchecked error.
        try{return context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;}
        catch(PackageManager.NameNotFoundException error){throw new IllegalStateException(error);}
    }
    /**
     * Checks run from cheapest to most expensive: exact size, a streamed SHA-256 in 64 KiB chunks,
     * and only then parsing the archive.
     */
    static void verifyApk(Context context,File file,JSONObject update)throws Exception{
        JSONObject apk=update.getJSONObject("apk");
        if(file.length()!=apk.getLong("size"))throw new GeneralSecurityException("Invalid APK size");
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(InputStream input=new FileInputStream(file)){
            byte[] buffer=new byte[65536];int count;while((count=input.read(buffer))!=-1)digest.update(buffer,0,count);
        }
        // hex() produces lowercase output, matching the [a-f0-9]{64} form that verify() enforces.
        if(!hex(digest.digest()).equals(apk.getString("sha256")))throw new GeneralSecurityException("Invalid APK hash");
        PackageManager manager=context.getPackageManager();
        // From API 28 the call asks for signing certificates; older releases ask for the legacy
        // signatures array.
        PackageInfo archive=manager.getPackageArchiveInfo(file.toString(),Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES);
        PackageInfo current=manager.getPackageInfo(context.getPackageName(),0);
        // The version code must be strictly greater than the installed one. For example, with 41
        // installed, a signed version_code of 41 is rejected, so reinstalling the same build or
        // downgrading fails.
        if(archive==null||!context.getPackageName().equals(archive.packageName)||
                !update.getString("version").equals(archive.versionName)||
                (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?archive.getLongVersionCode():archive.versionCode)!=update.getLong("version_code")||
                update.getLong("version_code")<=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?current.getLongVersionCode():current.versionCode))throw new GeneralSecurityException("Invalid APK identity");
        // A null signingInfo gives a null array, which the next check rejects.
        android.content.pm.Signature[] signatures=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?(archive.signingInfo==null?null:archive.signingInfo.getApkContentsSigners()):archive.signatures;
        // Exactly one signer is required, so an APK with several signers fails even when one of
        // them matches.
        if(signatures==null||signatures.length!=1||
                !CERTIFICATE.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))))throw new GeneralSecurityException("Invalid APK certificate");
    }
    /**
     * item&255 maps a negative byte to 0–255, so -1 becomes "ff" instead of being sign-extended.
     */
    private static String hex(byte[] bytes){StringBuilder value=new StringBuilder();for(byte item:bytes)value.append(String.format(Locale.ROOT,"%02x",item&255));return value.toString();}
    static File download(Context context,JSONObject update,AtomicBoolean cancelled,IntConsumer progress) throws Exception {
        JSONObject apk=update.getJSONObject("apk");String hash=apk.getString("sha256"),path=apk.getString("path");long expected=apk.getLong("size");
        // These checks repeat verify() because the update object arrives from the caller. The
        // final file is named after the hash.
        if(!hash.matches("[a-f0-9]{64}")||expected<1||expected>134217728||!path.equals("/api/updates/android/"+update.getString("version")+"/"+hash+"/MagicLink-Android-v"+update.getString("version")+".apk"))throw new GeneralSecurityException("Invalid APK download");
        File directory=new File(context.getCacheDir(),"updates");if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Update directory unavailable");
        File file=new File(directory,hash+".apk");Exception failure=null;
        // Each origin gets its own fresh .part file in the same directory, which is what allows
        // the atomic move later.
        for(String origin:ApiClient.ORIGINS){if(cancelled.get())throw new InterruptedIOException("Update cancelled");File part=File.createTempFile("download-",".part",directory);HttpsURLConnection connection=null;try{
            // Redirects are not followed, so a 3xx response fails the status check and the next
            // origin is tried.
            connection=(HttpsURLConnection)new URL(origin+path).openConnection(Proxy.NO_PROXY);connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(5000);connection.setReadTimeout(15000);connection.setRequestProperty("User-Agent","MagicLink-Android/"+ApiClient.VERSION);connection.setRequestProperty("Cache-Control","no-store");
            if(connection.getResponseCode()!=200)throw new IOException("Update download failed");
            // -1 means the length is unknown and is allowed. Any other length must equal the
            // signed size, and a mismatch is a security error that stops the loop.
            if(connection.getContentLengthLong()!=-1&&connection.getContentLengthLong()!=expected)throw new GeneralSecurityException("Invalid APK length");
            long started=SystemClock.elapsedRealtime();long total=0;byte[] buffer=new byte[65536];int count;int last=-1;
            // Besides the 15 s read timeout, the whole transfer is capped at 180 s. Progress is
            // total*100/expected, reported only when it changes; with expected 200000, the first
            // 65536 bytes report 32. The sync flushes the data to disk before hashing.
            try(InputStream input=connection.getInputStream();FileOutputStream output=new FileOutputStream(part)){while((count=input.read(buffer))!=-1){if(cancelled.get()||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Update cancelled");if(SystemClock.elapsedRealtime()-started>180000)throw new IOException("Update timed out");total+=count;if(total>expected)throw new GeneralSecurityException("APK exceeds signed size");output.write(buffer,0,count);int percent=(int)(total*100/expected);if(percent!=last){progress.accept(percent);last=percent;}}output.getFD().sync();}
            verifyApk(context,part,update);
            // Cancellation during verification is honoured before the file replaces any earlier
            // copy.
            if(cancelled.get())throw new InterruptedIOException("Update cancelled");
            Files.move(part.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);return file;}
        catch(GeneralSecurityException error){throw error;}catch(Exception error){failure=error;}finally{if(connection!=null)connection.disconnect();Files.deleteIfExists(part.toPath());}}
        throw failure==null?new IOException("No download route"):failure;
    }
}
