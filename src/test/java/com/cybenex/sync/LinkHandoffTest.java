/*
 * Round-trips LinkHandoff's three link kinds (seal, claimed and linked) and its credential
 * encoding. It also checks how LinkHandoff picks the other installed channel's package from a
 * predicate that says whether a package is installed.
 */
package com.cybenex.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LinkHandoffTest {

    @Test
    public void linksReadBackWhatTheyCarry() {
        // A pairing code with a space and an ampersand, and later a session id with a slash, must
        // come back unchanged, so link values are escaped.
        String offer = LinkHandoff.encodeOffer("s-1", "AB 12&x", "",
                "https://sync.example/api", "1767225600000");
        LinkHandoff.Request seal = LinkHandoff.parse(LinkHandoff.buildLinkUri(offer));
        assertTrue(seal.isSeal());
        assertFalse(seal.isClaimed());
        assertEquals("s-1", seal.sessionId);
        assertEquals("AB 12&x", seal.pairingCode);

        LinkHandoff.Request claimed = LinkHandoff.parse(LinkHandoff.buildClaimedUri("s/2"));
        assertTrue(claimed.isClaimed());
        assertFalse(claimed.isSeal());
        assertEquals("s/2", claimed.sessionId);

        LinkHandoff.Request linked = LinkHandoff.parse(LinkHandoff.buildLinkedUri("s-3"));
        // A linked link is neither a seal nor a claimed link, and it keeps only the session id.
        assertFalse(linked.isSeal() || linked.isClaimed());
        assertEquals("s-3", linked.sessionId);

        for (String other : new String[] {"kjlogin://approve?code=x", "https://seal?session=a&code=b",
                "kjlink://seal?session=a", "kjlink://linked", "kjlink://other?session=a", "::", null}) {
            // Another scheme, another host, a seal link with no code, a linked link with no
            // session, an unknown action, unparsable text and null all give null.
            assertNull(other, LinkHandoff.parse(other));
        }
    }

    @Test
    public void credentialsRoundTrip() throws Exception {
        byte[] dek = new byte[32];
        dek[0] = 7;
        LinkHandoff.Credentials c = LinkHandoff.parseCredentials(LinkHandoff.encodeCredentials(
                "acct", "at", "rt", 1767225600123L, dek));
        assertEquals("acct", c.accountId);
        assertEquals("at", c.accessToken);
        assertEquals("rt", c.refreshToken);
        // The expiry goes in as epoch milliseconds and comes back as text in expiresAt, which
        // SyncTime parses back to the same value, 1767225600123.
        assertEquals(1767225600123L, SyncTime.parseToMillis(c.expiresAt));
        assertArrayEquals(dek, Base64Url.decode(c.dek));
        // A null DEK is still encoded, and parsing gives a null dek field.
        assertNull(LinkHandoff.parseCredentials(
                LinkHandoff.encodeCredentials("acct", "at", "rt", 0, null)).dek);
    }

    @Test
    public void otherVersionPackageSkipsOwnAndMissing() {
        List<String> installed = Arrays.asList("com.cybenex.kjournal.beta", "com.cybenex.kjournal.alpha");
        // From the beta package, the installed alpha package is chosen, and from alpha, beta is
        // chosen, so the caller's own package is skipped.
        assertEquals("com.cybenex.kjournal.alpha",
                LinkHandoff.otherVersionPackage("com.cybenex.kjournal.beta", installed::contains));
        assertEquals("com.cybenex.kjournal.beta",
                LinkHandoff.otherVersionPackage("com.cybenex.kjournal.alpha", installed::contains));
        // When the only installed package is the caller's own, the result is null.
        assertNull(LinkHandoff.otherVersionPackage("com.cybenex.kjournal.beta",
                "com.cybenex.kjournal.beta"::equals));
    }
}
