/*
 * Tests MenheraOAuth, MenheraApi and MenheraIO against a WikiServerStub. Each test gets a new
 * server in setUp, and tearDown closes it. The tests that need an access token first get a code:
 * they build an authorize URL and pass it to MenheraWikiActivityTest.redirect, which returns the
 * callback URL. They then exchange that code using the same PKCE verifier.
 */
package com.cybenex.menhera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.cybenex.stubs.WikiServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MenheraOAuth, MenheraApi and MenheraIO on their own, against the wiki server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenheraClientTest {
    private WikiServerStub wiki;

    @Before
    public void setUp() throws Exception {
        // The client id and redirect URI given here must match the ones the tests pass to
        // authorizeUrl and exchangeAuthorizationCode.
        wiki = new WikiServerStub("cid", "kj://cb");
    }

    @After
    public void tearDown() {
        // Closing the server after each test makes the next test start with a new one.
        wiki.close();
    }

    @Test
    public void pkceChallengeTokenAndErrorResponses() throws Exception {
        String verifier = MenheraOAuth.newCodeVerifier();
        Uri url = Uri.parse(MenheraOAuth.authorizeUrl(wiki.base(), "cid", "kj://cb", "basic", "s1", verifier));
        // This computes the S256 challenge on its own: SHA-256 of the verifier's ASCII bytes, in
        // Base64Url without padding. It must equal code_challenge in the URL.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha), url.getQueryParameter("code_challenge"));
        assertEquals("S256", url.getQueryParameter("code_challenge_method"));

        // The code comes from the query of the callback URL that redirect returns.
        String code = Uri.parse(MenheraWikiActivityTest.redirect(url.toString())).getQueryParameter("code");
        MenheraOAuth.TokenResult t = MenheraOAuth.exchangeAuthorizationCode(wiki.base(), "cid", "kj://cb", code, verifier);
        assertNull(t.error);
        assertNotNull(t.refreshToken);
        // The expiry must be about one hour ahead (3,600,000 ms), within 10 seconds either way to
        // allow for test run time.
        assertEquals(System.currentTimeMillis() + 3_600_000, t.expiresAt, 10_000);

        // Exchanging the same code a second time must fail with invalid_grant and no access token,
        // which shows that each code works only once.
        MenheraOAuth.TokenResult used = MenheraOAuth.exchangeAuthorizationCode(wiki.base(), "cid", "kj://cb", code, verifier);
        assertNull(used.accessToken);
        assertEquals("invalid_grant", used.error);
        assertNotNull(used.errorDescription);

        // Refreshing must give an access token that differs from the first one.
        MenheraOAuth.TokenResult fresh = MenheraOAuth.refreshAccessToken(wiki.base(), "cid", t.refreshToken);
        assertNotEquals(t.accessToken, fresh.accessToken);
        assertNotNull(fresh.accessToken);
    }

    @Test
    public void cargoQueryRowsAndError() throws Exception {
        String verifier = MenheraOAuth.newCodeVerifier();
        // The same authorize-then-exchange steps are used here only to get a token for the Cargo
        // queries.
        String back = MenheraWikiActivityTest.redirect(
                MenheraOAuth.authorizeUrl(wiki.base(), "cid", "kj://cb", "basic", "s", verifier));
        String token = MenheraOAuth.exchangeAuthorizationCode(wiki.base(), "cid", "kj://cb",
                Uri.parse(back).getQueryParameter("code"), verifier).accessToken;
        // This seeds two rows, each given as field name and value in turn. The first row has a
        // quote in name_ko and HTML-special characters in summary.
        wiki.table("substances", "name_ko,summary",
                new String[]{"name_ko", "a\"b", "summary", "<b>x</b> & 'y'"}, new String[]{"name_ko", "c"});

        // After Java unescaping the where clause reads name_ko="a\"b", so only the first row
        // matches. decode must then give back summary exactly as it was seeded.
        MenheraApi.QueryResult r = MenheraApi.cargoQuery(wiki.base(), token, "substances", "name_ko,summary",
                "name_ko=\"a\\\"b\"", 5);
        assertNull(r.error);
        assertEquals(1, r.rows.size());
        assertEquals("<b>x</b> & 'y'", MenheraApi.decode(MenheraApi.field(r.rows.get(0), "summary")));

        // The unknown field "nope" makes the server report an MWException. cargoQuery returns that
        // error with empty rows instead of throwing.
        r = MenheraApi.cargoQuery(wiki.base(), token, "substances", "name_ko,nope", null, 5);
        assertTrue(r.error.startsWith("internal_api_error_MWException"));
        assertTrue(r.rows.isEmpty());
    }

    @Test
    public void exportThenImportGivesBackBothFiles() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File subs = new File(c.getFilesDir(), "menhera_substances.json");
        File review = new File(c.getFilesDir(), "menhera_review.json");
        // With neither file present, exportBundle returns null.
        assertNull(MenheraIO.exportBundle(c));
        Files.write(subs.toPath(), "[{\"name\":\"로라제팜\"}]".getBytes(StandardCharsets.UTF_8));
        Files.write(review.toPath(), "[{\"name\":\"로라제팜\",\"reviewer\":\"r\"}]".getBytes(StandardCharsets.UTF_8));
        String bundle = MenheraIO.exportBundle(c);
        assertTrue(subs.delete() && review.delete());

        // A bundle whose content isn't JSON is refused, and nothing is written, so the substances
        // file must still be absent.
        assertFalse(MenheraIO.importBundle(c, "{\"menhera_substances.json\":\"not json\"}"));
        assertFalse(subs.exists());
        // Importing the real bundle restores both files with their exact text.
        assertTrue(MenheraIO.importBundle(c, bundle));
        assertEquals("[{\"name\":\"로라제팜\"}]", new String(Files.readAllBytes(subs.toPath()), StandardCharsets.UTF_8));
        assertEquals("[{\"name\":\"로라제팜\",\"reviewer\":\"r\"}]",
                new String(Files.readAllBytes(review.toPath()), StandardCharsets.UTF_8));
    }
}
