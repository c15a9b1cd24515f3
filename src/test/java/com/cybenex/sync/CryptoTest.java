/*
 * Checks the sync crypto pieces. ChaCha20, Poly1305, HChaCha20 and XChaCha20-Poly1305 are compared
 * against fixed known-answer vectors. RecordCipher must bind each record to its collection and id,
 * PairingCrypto must seal a payload that only the receiver key opens, and Hlc must keep its
 * ordering and text form. seq and hex build the byte inputs.
 */
package com.cybenex.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** 기록 암호(ChaCha20, Poly1305, XChaCha20-Poly1305), 기기 간 봉투, HLC. */
public class CryptoTest {

    /**
     * This is the 114-byte UTF-8 plaintext shared by the ChaCha20 and XChaCha20-Poly1305 vectors.
     */
    private static final byte[] SUNSCREEN = ("Ladies and Gentlemen of the class of '99: If I could offer you"
            + " only one tip for the future, sunscreen would be it.").getBytes(StandardCharsets.UTF_8);

    @Test
    public void chacha20AndPoly1305MatchRfc8439() {
        // RFC 8439 §2.4.2 and §2.5.2.
        byte[] ct = ChaCha20.chacha20(seq(0x00, 32), hex("000000000000004a00000000"), 1, SUNSCREEN);
        assertEquals("6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0b"
                + "f91b65c5524733ab8f593dabcd62b3571639d624e65152ab8f530c359f0861d8"
                + "07ca0dbf500d6a6156a38e088a22b65e52bc514d16ccf806818ce91ab7793736"
                + "5af90bbf74a35be6b40b8eedf2785e42874d", Base64Url.toHex(ct));
        // poly1305 takes a 32-byte one-time key and returns a 16-byte tag.
        byte[] tag = ChaCha20.poly1305(
                hex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b"),
                "Cryptographic Forum Research Group".getBytes(StandardCharsets.UTF_8));
        assertEquals("a8061dc1305136c6c22b8baf0c0127a9", Base64Url.toHex(tag));
    }

    @Test
    public void xchachaMatchesDraftVectors() {
        // draft-irtf-cfrg-xchacha §2.2.1 (HChaCha20) and A.3.1 (AEAD).
        assertEquals("82413b4227b27bfed30e42508a877d73a0f9e4d58a74a853c12ec41326d3ecdc",
                Base64Url.toHex(ChaCha20.hchacha20(seq(0x00, 32), hex("000000090000004a0000000031415927"))));
        XChaCha20Poly1305 aead = new XChaCha20Poly1305(seq(0x80, 32));
        byte[] aad = hex("50515253c0c1c2c3c4c5c6c7");
        // The sealed output is the ciphertext followed by the tag, 114 + 16 = 130 bytes, and
        // decrypt must take it back with the same aad and 24-byte nonce.
        byte[] sealed = aead.encrypt(SUNSCREEN, aad, seq(0x40, 24));
        assertEquals("bd6d179d3e83d43b9576579493c0e939572a1700252bfaccbed2902c21396cbb"
                + "731c7f1b0b4aa6440bf3a82f4eda7e39ae64c6708c54c216cb96b72e1213b452"
                + "2f8c9ba40db5d945b11b69b982c1bb9e3f3fac2bc369488f76b2383565d3fff9"
                + "21f9664c97637da9768812f615c68b13b52e"
                + "c0875924c1c7987947deafd8780acf49", Base64Url.toHex(sealed));
        assertArrayEquals(SUNSCREEN, aead.decrypt(sealed, aad, seq(0x40, 24)));
    }

    @Test
    public void recordCipherOpensOnlyUnchangedRecordOfSameId() {
        byte[] dek = DekManager.generateDek();
        byte[] plain = "{\"id\":7,\"note\":\"메모\"}".getBytes(StandardCharsets.UTF_8);
        RecordCipher.EncryptedRecord rec = RecordCipher.encrypt(plain, dek, "experience", "r-1");
        assertArrayEquals(plain, RecordCipher.decrypt(rec.ciphertextB64, rec.nonceB64, dek, "experience", "r-1"));
        // The same ciphertext and nonce fail under record id "r-2", so the collection and id take
        // part in authentication.
        assertThrows(IllegalArgumentException.class,
                () -> RecordCipher.decrypt(rec.ciphertextB64, rec.nonceB64, dek, "experience", "r-2"));
        byte[] changed = Base64Url.decode(rec.ciphertextB64);
        // Flipping a single bit of the ciphertext also makes decrypt throw rather than return
        // altered bytes.
        changed[3] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> RecordCipher.decrypt(
                Base64Url.encode(changed), rec.nonceB64, dek, "experience", "r-1"));
    }

    @Test
    public void sealedPayloadOpensOnlyWithReceiverKeyAndUnchanged() {
        byte[] receiver = PairingCrypto.generatePrivateKey();
        byte[] dek = DekManager.generateDek();
        PairingCrypto.SealedDek sealed = PairingCrypto.sealPayload(dek, PairingCrypto.publicKeyBase64(receiver));
        assertArrayEquals(dek, PairingCrypto.openDek(sealed.sealed, receiver));
        // A payload sealed to one receiver's public key fails with any other private key.
        assertThrows(IllegalArgumentException.class,
                () -> PairingCrypto.openDek(sealed.sealed, PairingCrypto.generatePrivateKey()));
        byte[] bytes = Base64Url.decode(sealed.sealed);
        for (int i : new int[]{0, 40, bytes.length - 1}) { // ephemeral key, nonce, tag
            byte[] changed = bytes.clone();
            changed[i] ^= 1;
            // Flipping one bit at each of these positions must make openDek throw.
            assertThrows(IllegalArgumentException.class,
                    () -> PairingCrypto.openDek(Base64Url.encode(changed), receiver));
        }
    }

    @Test
    public void hlcMovesPastPrevAndClock() {
        // Hlc.next takes the wall clock, the previous stamp or null, and a node id.
        Hlc prev = Hlc.next(5_000, null, "aaaaaa");
        // A clock stuck behind prev still gives strictly later stamps, past the counter's width.
        for (int i = 0; i < 10_050; i++) {
            Hlc next = Hlc.next(4_000, prev, "bbbbbb");
            assertTrue(next.compareTo(prev) > 0);
            prev = next;
        }
        // Encoding and decoding the last stamp gives one that compares equal to it.
        assertEquals(0, Hlc.decode(prev.encode()).compareTo(prev));
        Hlc later = Hlc.next(1_800_000_000_000L, prev, "aaaaaa");
        assertTrue(later.compareTo(prev) > 0);
        // The stamp built from a clock 1 ms earlier has the larger node id "zzzzzz" and still
        // sorts below, so wall time outranks the node id.
        assertTrue(later.compareTo(Hlc.next(1_799_999_999_999L, null, "zzzzzz")) > 0);
    }

    @Test
    public void hlcTextRoundTripsAndSortsLikeCompareTo() {
        List<Hlc> stamps = new ArrayList<>();
        Hlc h = null;
        for (int i = 0; i < 12; i++) {
            // Twelve stamps share one clock value, so only their counters differ, and they
            // alternate between six- and four-character node ids.
            stamps.add(h = Hlc.next(999, h, i % 2 == 0 ? "a1b2c3" : "a1b2"));
        }
        stamps.add(Hlc.next(1_000, null, "000000"));
        stamps.add(Hlc.next(1_734_567_890_123L, null, "ffffff"));
        for (Hlc x : stamps) {
            assertEquals(0, Hlc.decode(x.encode()).compareTo(x));
            assertEquals(x.encode(), Hlc.decode(x.encode()).encode());
            for (Hlc y : stamps) {
                // For every pair, the sign of compareTo must equal the sign of plain string
                // comparison of the encoded forms, so the text alone can be sorted.
                assertEquals(Integer.signum(x.compareTo(y)), Integer.signum(x.encode().compareTo(y.encode())));
            }
        }
        // The rejected inputs are empty text, non-numeric text, a missing node part, a non-digit
        // in the time, a two-digit counter, and a space in the node id.
        for (String bad : new String[]{"", "garbage", "1734567890123-0001", "173456789012x-0001-ab",
                "1734567890123-01-ab", "1734567890123-0001-a b"}) {
            assertThrows(IllegalArgumentException.class, () -> Hlc.decode(bad));
        }
    }

    private static byte[] seq(int start, int n) {
        byte[] b = new byte[n];
        // The byte cast wraps values, and seq(0x80, 32) gives 0x80 through 0x9f.
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i);
        return b;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Each byte is read from two hex digits. Integer division drops a trailing odd digit.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
