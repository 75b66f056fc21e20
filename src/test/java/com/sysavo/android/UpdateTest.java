/*
 * Tests the update path: how the screen reacts to a release that fails verification, the envelope
 * checks in ClientUpdate.verify, how check moves across origins, and the length, hash and
 * cancellation checks in download. StubServer supplies the release JSON, the APK bytes and signed
 * envelopes.
 */
package com.sysavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sysavo.stub.StubServer;

import java.io.File;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Host {
    @Test public void screenRefusesTheStandInsSignature() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.update).performClick();
        // The server's release does not verify with the key the app checks, so the screen shows
        // the signature message and re-enables the button.
        settle(() -> text(activity, R.id.status).equals("更新签名无效，已拒绝。"));
        assertTrue(activity.findViewById(R.id.update).isEnabled());
    }

    @Test public void verifyPassesAGoodEnvelopeAndRefusesEachBadField() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair(), other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // An envelope signed with the matching private key verifies and returns the release.
        assertEquals("2.2.46", ClientUpdate.verify(StubServer.envelope(server.release(), keys.getPrivate()), keys.getPublic()).getString("version"));
        assertThrows(GeneralSecurityException.class, () -> ClientUpdate.verify(StubServer.envelope(server.release(), other.getPrivate()), keys.getPublic()));
        // Each entry changes one field of a valid release; the envelope is then re-signed with the
        // right key, so only the field check can refuse it.
        String[] bad = {"{platform:'ios'}", "{package:'com.other'}", "{version:'2.2'}", "{version_code:0}", "{notes:'x'}",
            "{certificate_sha256:'00'}", "{apk:{sha256:'XYZ'}}", "{apk:{size:0}}", "{apk:{path:'/other.apk'}}"};
        for (String fields : bad) {
            JSONObject update = server.release(), change = new JSONObject(fields);
            for (String key : new String[] {"platform", "package", "version", "version_code", "notes", "certificate_sha256"}) if (change.has(key)) update.put(key, change.get(key));
            JSONObject apk = change.optJSONObject("apk");
            for (String key : new String[] {"sha256", "size", "path"}) if (apk != null && apk.has(key)) update.getJSONObject("apk").put(key, apk.get(key));
            assertThrows(fields, GeneralSecurityException.class, () -> ClientUpdate.verify(StubServer.envelope(update, keys.getPrivate()), keys.getPublic()));
        }
    }

    @Test public void checkMovesPastAFailedFetchButNotAFailedVerification() throws Exception {
        try (StubServer other = new StubServer()) {
            // The first origin cannot be reached and the third is a second server; the second is
            // still the main one set by Host.
            ApiClient.ORIGINS[0] = "https://127.0.0.1:1";
            ApiClient.ORIGINS[2] = other.origin();
            // A failed fetch moves on to the next origin, but a failed signature ends the check,
            // so the third origin is never asked.
            assertEquals("Invalid update signature", assertThrows(GeneralSecurityException.class, ClientUpdate::check).getMessage());
            assertEquals(1, (int) server.hits.get("/api/updates/android/latest.json"));
            assertTrue(other.hits.isEmpty());
        }
    }

    @Test public void downloadRefusesAWrongLengthOrHashAndStopsWhenCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject longer = server.release();
        // Declaring one byte more than the APK holds fails on length.
        longer.getJSONObject("apk").put("size", server.apk.length + 1);
        assertEquals("Invalid APK length", assertThrows(GeneralSecurityException.class, () -> ClientUpdate.download(context, longer, new AtomicBoolean(), p -> { })).getMessage());
        // Flipping the low bit of the first byte keeps the length but fails the hash.
        server.apk[0] ^= 1;
        assertEquals("Invalid APK hash", assertThrows(GeneralSecurityException.class, () -> ClientUpdate.download(context, server.release(), new AtomicBoolean(), p -> { })).getMessage());
        // Neither failed download leaves a file in the updates cache directory.
        assertEquals(0, new File(context.getCacheDir(), "updates").list().length);
        // A flag already set before the download starts aborts it with InterruptedIOException,
        // which the screen reports as cancelled.
        assertThrows(InterruptedIOException.class, () -> ClientUpdate.download(context, server.release(), new AtomicBoolean(true), p -> { }));
    }
}
