/*
 * Robolectric tests that drive the ChCovidCertificateSDK Cordova plug-in through its execute
 * actions, inside a MainActivity built for each test. Before every test, launch writes a fresh
 * JSON trust list that trusts one signer certificate and points the trust-list system property at
 * it. It then takes the plug-in from the activity's plugin manager. Certificates are built and
 * signed in the test with the dgc library, using two keytool-made EC keys, only one of which is
 * trusted. Results arrive later on a Callback, so each call is awaited by polling while draining
 * the main looper. Verification calls "initialized" first so that a trust list is loaded.
 */
package plugin.covidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradebex.app.Callback;
import com.bradebex.app.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;

import se.digg.dgc.payload.v1.DigitalCovidCertificate;
import se.digg.dgc.payload.v1.PersonName;
import se.digg.dgc.payload.v1.VaccinationEntry;
import se.digg.dgc.service.impl.DefaultDGCEncoder;
import se.digg.dgc.signatures.impl.DefaultDGCSigner;

@RunWith(RobolectricTestRunner.class)
public class ChCovidCertificateSDKTest {
    /**
     * The property through which the SDK finds the trust-list file. launch sets it for every test,
     * and initializedLoadsTrustListOrReportsError points it at a missing file.
     */
    private static final String TRUST_LIST = "covidcertificate.trustlist";
    /**
     * Static, and launch creates the keys only while signer is null, so the two keytool runs are
     * shared by later tests.
     */
    private static KeyStore.PrivateKeyEntry signer;
    /**
     * Its certificate never goes into the trust list, so anything it signs must fail the signature
     * check.
     */
    private static KeyStore.PrivateKeyEntry stranger;
    private ChCovidCertificateSDK plugin;
    private File trustList;

    /** A signer key and certificate made with the JDK's keytool. */
    private static KeyStore.PrivateKeyEntry makeSigner(String name) throws Exception {
        // Only a unique path is wanted. The empty file is deleted so that keytool creates the
        // PKCS12 keystore itself.
        File store = File.createTempFile(name, ".p12");
        store.delete();
        store.deleteOnExit();
        // Uses the keytool of the JVM running the tests. The self-signed certificate is valid for
        // 30 days, and the alias s and password secret are what the lines below read back.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + name + ", C=CH",
                "-validity", "30", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero exit fails here, instead of later when an unreadable keystore is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry("s", new KeyStore.PasswordProtection("secret".toCharArray()));
    }

    /**
     * Returns QR text for a vaccination certificate of a fixed person, signed by the given key. ci
     * is its only identifier, so it alone decides revocation, and expires becomes the expiry that
     * the plug-in checks.
     */
    private static String hc1(KeyStore.PrivateKeyEntry by, String ci, Instant expires) throws Exception {
        DigitalCovidCertificate dcc = new DigitalCovidCertificate(
                new PersonName().withFn("Muster").withGn("Anna"), LocalDate.of(1990, 12, 31));
        dcc.withV(Collections.singletonList(new VaccinationEntry().withCi(ci)));
        DefaultDGCSigner dgcSigner = new DefaultDGCSigner(by.getPrivateKey(), (X509Certificate) by.getCertificate());
        return new DefaultDGCEncoder(dgcSigner).encode(dcc, expires);
    }

    @Before
    public void launch() throws Exception {
        // Keys are made only on the first launch; every later test reuses them.
        if (signer == null) {
            signer = makeSigner("Signer");
            stranger = makeSigner("Stranger");
        }
        // Each test gets its own trust-list file, so a test that repoints the property leaves the
        // next test unaffected.
        trustList = File.createTempFile("trustlist", ".json");
        trustList.deleteOnExit();
        // Trusts only signer's certificate, revokes URN:UVCI:REVOKED and activates THREE_G and
        // TWO_G, so decode-THREE_G is judged and not treated as an unknown mode.
        String der = Base64.getEncoder().encodeToString(signer.getCertificate().getEncoded());
        Files.writeString(trustList.toPath(), "{\"certificates\": [\"" + der + "\"], "
                + "\"revokedCertificates\": [\"URN:UVCI:REVOKED\"], \"activeModes\": [\"THREE_G\", \"TWO_G\"]}");
        // Must be set before the activity is built, since the plug-in loads with it.
        System.setProperty(TRUST_LIST, trustList.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = (ChCovidCertificateSDK) activity.getAppView().getPluginManager().getPlugin("ChCovidCertificateSDK");
    }

    /**
     * The arguments become the JSON argument array in order; for example, run("decode", "HC1:x")
     * sends ["HC1:x"].
     */
    private PluginResult run(String action, Object... args) throws Exception {
        Callback callback = new Callback();
        plugin.execute(action, new JSONArray(args), callback);
        return await(callback);
    }

    /**
     * Waits at most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
     * that posted results run. It returns whatever last() gives even if nothing arrived.
     */
    private PluginResult await(Callback callback) throws Exception {
        for (int i = 0; i < 500 && callback.results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback.last();
    }

    private JSONObject verify(String qrText) throws Exception {
        // Without this the decode reports NO_TRUST_LIST instead of a verification result.
        run("initialized");
        PluginResult result = run("decode-THREE_G", qrText);
        // getStatus returns an int, so it is compared with the ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void initializedLoadsTrustListOrReportsError() throws Exception {
        PluginResult loaded = run("initialized");
        assertEquals("{\"command\":\"init\",\"message\":\"EUTrustList_Update_Done\"}", loaded.getMessage());

        // The next initialized call must fail, since the path no longer names a file.
        System.setProperty(TRUST_LIST, trustList.getPath() + ".missing");
        PluginResult missing = run("initialized");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("\"Can't get latest EU Trust List\"", missing.getMessage());
    }

    @Test
    public void decodeVerifiesGoodCertificate() throws Exception {
        String good = hc1(signer, "URN:UVCI:GOOD", Instant.now().plus(1, ChronoUnit.DAYS));
        JSONObject result = verify(good);
        assertEquals("verify", result.getString("command"));
        assertEquals("Muster", result.getJSONObject("person").getString("fn"));
        assertEquals("Anna", result.getJSONObject("person").getString("gn"));
        assertEquals("1990-12-31", result.getString("dateOfBirth"));
        assertTrue(result.getBoolean("signature_valid"));
        assertEquals("SUCCESS", result.getString("mode_validity"));

        // The first decode is not awaited before a second call is made. The test then checks that
        // the first callback still gets its own verify result.
        Callback first = new Callback();
        plugin.execute("decode-THREE_G", new JSONArray().put(good), first);
        assertEquals("\"Not valid code\"", run("decode", "HC1:not a certificate").getMessage());
        assertEquals("verify", new JSONObject(await(first).getMessage()).getString("command"));
    }

    @Test
    public void invalidCertificatesShowTheFailedCheck() throws Exception {
        Instant tomorrow = Instant.now().plus(1, ChronoUnit.DAYS);
        // The checks are reported separately: an untrusted signer fails only the signature, and
        // revocation still passes.
        JSONObject unknownSigner = verify(hc1(stranger, "URN:UVCI:GOOD", tomorrow));
        assertEquals("INVALID", unknownSigner.getString("error"));
        assertFalse(unknownSigner.getBoolean("signature_valid"));
        assertTrue(unknownSigner.getBoolean("revocation_valid"));

        JSONObject revoked = verify(hc1(signer, "URN:UVCI:REVOKED", tomorrow));
        assertTrue(revoked.getBoolean("signature_valid"));
        assertFalse(revoked.getBoolean("revocation_valid"));

        // An expired certificate keeps a valid signature; only the national rule check fails.
        JSONObject expired = verify(hc1(signer, "URN:UVCI:GOOD", Instant.now().minus(1, ChronoUnit.DAYS)));
        assertTrue(expired.getBoolean("signature_valid"));
        assertFalse(expired.getBoolean("national_rule_valid"));
    }

    @Test
    public void decodeErrors() throws Exception {
        // No "initialized" call comes first in this test, so the decode reports NO_TRUST_LIST in
        // errorCodes.
        PluginResult noTrustList = run("decode-THREE_G", hc1(signer, "URN:UVCI:GOOD", Instant.now().plus(1, ChronoUnit.DAYS)));
        assertEquals("NO_TRUST_LIST", new JSONObject(noTrustList.getMessage()).getString("errorCodes"));

        PluginResult notCertificate = run("decode", "HC1:not a certificate");
        assertEquals(PluginResult.Status.ERROR.ordinal(), notCertificate.getStatus());
        assertEquals("\"Not valid code\"", notCertificate.getMessage());

        Callback callback = new Callback();
        // No await is used, so the ERROR result must already be on the callback when execute
        // returns false.
        assertFalse(plugin.execute("decode", new JSONArray(), callback));
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
    }
}
