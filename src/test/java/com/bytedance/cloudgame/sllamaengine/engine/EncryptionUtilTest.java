/*
 * Builds tokens in the form EncryptionUtil.DecodeIceParams reads: base64 of a nonce prefix plus
 * AES-GCM ciphertext over type-length-value records. It checks the decoded Token fields and the
 * inputs that give null. rec makes one record, records concatenates arrays, seal encrypts and
 * encodes, and bytes makes counting values. A separate test pins CalculateHMAC to a known 32-byte
 * digest.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {
    /**
     * bytes(16, 40) gives 40 to 55, a 16-byte AES key. CLIENT and SERVER are 0 to 15 and 100 to
     * 115, so all three are distinct.
     */
    private static final byte[] KEY = bytes(16, 40);
    private static final byte[] CLIENT = bytes(16, 0);
    private static final byte[] SERVER = bytes(16, 100);

    @Test
    public void decodesRecordsOfSealedToken() throws Exception {
        // The two 0xff bytes between records do not stop decoding, since the server password from
        // a later record still comes out.
        byte[] plain = records(
                rec(1, CLIENT), new byte[] {(byte) 0xff, (byte) 0xff}, rec(2, SERVER), rec(4, new byte[12]),
                rec(5, new byte[] {'a'}), rec(3, new byte[4]), rec(6, "1.2.3".getBytes()));
        Token token = EncryptionUtil.DecodeIceParams(seal(plain, KEY), b64(KEY));
        assertEquals(b64(CLIENT), token.clientIcePwd);
        assertEquals(b64(SERVER), token.serverIcePwd);
        assertArrayEquals(CLIENT, token.msgKey);
        // msgKey is the client password alone, and msgKey256 is the client password followed by
        // the server one.
        assertArrayEquals(records(CLIENT, SERVER), token.msgKey256);
        assertEquals("unknown", token.appID);
        assertEquals("android", token.os);
        assertEquals("1.2.3", token.sdkVersion);
    }

    @Test
    public void failsOnWrongKeyMissingPasswordOrBadRecords() throws Exception {
        byte[] good = records(rec(1, CLIENT), rec(2, SERVER), rec(4, new byte[] {0x0a, 0x1b}));
        assertEquals("0A1B", EncryptionUtil.DecodeIceParams(seal(good, KEY), b64(KEY)).appID);
        // A key one higher in every byte cannot open the sealed data, so the result is null.
        assertNull(EncryptionUtil.DecodeIceParams(seal(good, KEY), b64(bytes(16, 41))));
        // The remaining nulls come from four cases: no server password, a 15-byte client password,
        // a type 6 record declaring 9 bytes with only one left, and input too short to be a sealed
        // token.
        assertNull(EncryptionUtil.DecodeIceParams(seal(rec(1, CLIENT), KEY), b64(KEY)));
        assertNull(EncryptionUtil.DecodeIceParams(seal(records(rec(1, bytes(15, 0)), rec(2, SERVER)), KEY), b64(KEY)));
        byte[] overrun = records(rec(1, CLIENT), rec(2, SERVER), new byte[] {6, 9, 'x'});
        assertNull(EncryptionUtil.DecodeIceParams(seal(overrun, KEY), b64(KEY)));
        assertNull(EncryptionUtil.DecodeIceParams("AAAA", b64(KEY)));
    }

    @Test
    public void hmacMatchesRfc4231Case2() {
        byte[] mac = EncryptionUtil.CalculateHMAC("what do ya want for nothing?", "Jefe");
        StringBuilder hex = new StringBuilder();
        for (byte b : mac) {
            // %02x prints a byte as unsigned, so negative bytes still give exactly two hex digits.
            hex.append(String.format("%02x", b));
        }
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex.toString());
    }

    /** AES-GCM with a 96-bit tag under an 8-byte nonce zero-filled to 12; base64 of nonce + ciphertext. */
    private static String seal(byte[] plain, byte[] key) throws Exception {
        byte[] nonce = new byte[12];
        System.arraycopy(bytes(8, 200), 0, nonce, 0, 8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, nonce));
        return b64(records(bytes(8, 200), cipher.doFinal(plain)));
    }

    /**
     * The length is a single byte. Values longer than 127 bytes would be stored as a negative
     * byte, and values longer than 255 would wrap.
     */
    private static byte[] rec(int type, byte[] value) {
        return records(new byte[] {(byte) type, (byte) value.length}, value);
    }

    private static byte[] records(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The byte cast wraps modulo 256, so bytes(8, 200) yields 200 to 207 as negative
            // bytes.
            b[i] = (byte) (first + i);
        }
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
