/*
 * Provides AES-GCM and HMAC-SHA256 helpers around one Base64 token layout: eight random bytes
 * followed by the GCM ciphertext and its tag. Those eight bytes, followed by four zero bytes, form
 * the 12-byte GCM nonce. DecodeIceParams is the public path. It decrypts an ICE ufrag with a
 * Base64 access key, then walks the plaintext as type-length-value records to fill a Token with
 * both ICE passwords, keys derived from them, app ID, OS and SDK version. CalculateHMAC signs a
 * string with a string key. The cryptographic methods catch exceptions and return an empty string,
 * null or false instead of throwing.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    /**
     * Record type codes in the decrypted payload. A 0xff byte outside a record is padding and is
     * skipped. A type with no case in DecodeIceParams, such as TypeExpireAt, is stepped over
     * without being stored.
     */
    private static final byte TypeClientIcePwd = 1;
    private static final byte TypeServerIcePwd = 2;
    private static final byte TypeExpireAt = 3;
    private static final byte TypeAppID = 4;
    private static final byte TypeOs = 5;
    private static final byte TypeSdkVersion = 6;
    private static final byte TypePadding = (byte) 0xff;

    /**
     * msgKey receives the first 16 bytes of the client password. msgKey256 receives the first 16
     * bytes of the client password followed by the first 16 bytes of the server password.
     */
    private static final int MsgKeyLen = 16;
    private static final int MsgKey256Len = 32;

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * Only TRANS_NONCE_LEN bytes travel with the ciphertext; the receiver rebuilds the
     * REAL_NONCE_LEN nonce by zero-filling the rest.
     */
    private static final int TRANS_NONCE_LEN = 8;
    private static final int REAL_NONCE_LEN = 12;
    /**
     * The tag length is given in bits, so 12 tag bytes follow the ciphertext.
     */
    private static final int GCM_TAG_LENGTH = 96;

    /**
     * Returns 12 bytes whose last four stay at their zero default. Callers send only the first
     * eight.
     */
    private static byte[] generateNonce() {
        byte[] randomBytes = new byte[TRANS_NONCE_LEN];
        new SecureRandom().nextBytes(randomBytes);

        byte[] nonce = new byte[REAL_NONCE_LEN];
        System.arraycopy(randomBytes, 0, nonce, 0, TRANS_NONCE_LEN);

        return nonce;
    }

    /**
     * Example: 20 bytes of data give 20 ciphertext bytes plus a 12-byte tag, so resultBin is 8 +
     * 32 = 40 bytes before Base64. The key must decode to 16, 24 or 32 bytes for AES; otherwise
     * init throws and the empty string is returned.
     */
    private static String EncryptGCM(byte[] data, String key) {
        try {
            byte[] accessKeyBin = Base64.decode(key, Base64.DEFAULT);
            byte[] nonce = generateNonce();
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonce);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(accessKeyBin, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
            byte[] encryptBin = cipher.doFinal(data);
            byte[] resultBin = new byte[TRANS_NONCE_LEN+encryptBin.length];
            System.arraycopy(nonce, 0, resultBin, 0, TRANS_NONCE_LEN);
            System.arraycopy(encryptBin, 0, resultBin, TRANS_NONCE_LEN, encryptBin.length);
            return Base64.encodeToString(resultBin, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // 将字节数组转换为 16 进制字符串
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, so the output is twice as long as the input;
        // for example, 0x3A gives "3A".
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking before the shift drops the sign extension of negative bytes, so 0xF3 yields
            // 15 and 3.
            int high = (b & 0xF0) >> 4; // 获取高 4 位
            int low = b & 0x0F; // 获取低 4 位

            hexString.append(toHexChar(high));
            hexString.append(toHexChar(low));
        }
        return hexString.toString();
    }

    // 将 int 转换为 16 进制字符
    private static char toHexChar(int halfByte) {
        // Input is always 0 to 15 because of the masks in bytesToHex, so 10 to 15 map to 'A' to
        // 'F'.
        if (halfByte < 10) {
            return (char) ('0' + halfByte);
        } else {
            return (char) ('A' + (halfByte - 10));
        }
    }

    /**
     * Returns null in these cases: Base64 or decryption fails (a wrong key or altered bytes fail
     * the GCM tag check), the ufrag is shorter than eight bytes, a record runs past the plaintext,
     * a password record is under 16 bytes, or either password record is missing.
     */
    public static Token DecodeIceParams(String ufrag, String accessKey) {
        try {
            byte[] ufragBin = Base64.decode(ufrag, Base64.DEFAULT);
            byte[] nonceBin = new byte[REAL_NONCE_LEN];
            // The first eight decoded bytes are the nonce prefix; everything after them is
            // ciphertext plus tag.
            System.arraycopy(ufragBin, 0, nonceBin, 0, TRANS_NONCE_LEN);
            byte[] encryptedBin = new byte[ufragBin.length - TRANS_NONCE_LEN];
            System.arraycopy(ufragBin, TRANS_NONCE_LEN, encryptedBin, 0, encryptedBin.length);
            byte[] accessKeyBin = Base64.decode(accessKey, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(accessKeyBin, "AES");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonceBin);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
            byte[] dec = cipher.doFinal(encryptedBin);

            Token res = new Token();
            res.msgKey = new byte[MsgKeyLen];
            res.msgKey256 = new byte[MsgKey256Len];
            // Each pass skips padding, reads a one-byte type and a one-byte length, then consumes
            // 2 + length bytes. The loop returns as soon as the index lands exactly on the end.
            // Example: 01 10 <16 bytes> 02 10 <16 bytes> ends at index 36 and returns the token.
            // An empty plaintext fails the header check and returns null.
            for (int i = 0; ; ) {
                while (dec.length > i && dec[i] == TypePadding) {
                    i++;
                    if (i == dec.length) {
                        if (res.clientIcePwd == null || res.serverIcePwd == null) {
                            return null;
                        }
                        return res;
                    }
                }

                if (dec.length < i+2) {
                    return null;
                }
                int recordType = dec[i];
                int recordLength = dec[i+1];
                if (dec.length < i+2+recordLength) {
                    return null;
                }

                byte[] recordValue = Arrays.copyOfRange(dec, i+2, i+2+recordLength);
                switch (recordType) {
                    case TypeClientIcePwd:
                        // The first 16 bytes fill msgKey and the first half of msgKey256.
                        if (recordValue.length < MsgKeyLen) {
                            return null;
                        }
                        System.arraycopy(recordValue, 0, res.msgKey, 0, Math.min(res.msgKey.length, recordValue.length));
                        System.arraycopy(recordValue, 0, res.msgKey256, 0, Math.min(MsgKeyLen, recordValue.length));
                        res.clientIcePwd = Base64.encodeToString(recordValue, Base64.NO_WRAP);
                        break;
                    case TypeServerIcePwd:
                        if (recordValue.length < MsgKeyLen) {
                            return null;
                        }
                        // Filling only the second half keeps msgKey256 correct whichever password
                        // record comes first.
                        System.arraycopy(recordValue, 0, res.msgKey256, MsgKeyLen, Math.min(MsgKeyLen, recordValue.length));
                        res.serverIcePwd = Base64.encodeToString(recordValue, Base64.NO_WRAP);
                        break;
                    case TypeAppID:
                        // Twelve zero bytes produce 24 zeros and are reported as "unknown".
                        String appID = bytesToHex(recordValue);
                        if (appID.equals("000000000000000000000000")) {
                            appID = "unknown";
                        }
                        res.appID = appID;
                        break;
                    case TypeOs:
                        // Only the first byte counts; an empty value or an unlisted letter leaves
                        // "unknown".
                        res.os = "unknown";
                        if (recordValue.length > 0) {
                            char os0 = (char)(recordValue[0]);
                            switch (os0) {
                                case 'a':
                                    res.os = "android";
                                    break;
                                case 'm':
                                    res.os = "mac";
                                    break;
                                case 'i':
                                    res.os = "ios";
                                    break;
                                case 'w':
                                    res.os = "windows";
                                    break;
                                case 'l':
                                    res.os = "linux";
                                    break;
                                case 'b':
                                    res.os = "web";
                                    break;
                            }
                        }
                        break;
                    case TypeSdkVersion:
                        // The bytes are decoded with the platform default charset.
                        res.sdkVersion = new String(recordValue);
                        break;
                }
                i += 2+recordLength;
                // Both passwords are required at the end. App ID, OS and SDK version may be
                // absent.
                if (i == dec.length) {
                    if (res.clientIcePwd == null || res.serverIcePwd == null) {
                        return null;
                    }
                    return res;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Uses the same layout and key rules as DecodeIceParams but returns the raw plaintext, or null
     * on any failure, including a tag mismatch.
     */
    private static byte[] DecryptGCM(String token, String key) {
        try {
            byte[] tokenBin = Base64.decode(token, Base64.DEFAULT);
            byte[] nonceBin = new byte[REAL_NONCE_LEN];
            System.arraycopy(tokenBin, 0, nonceBin, 0, TRANS_NONCE_LEN);
            byte[] encryptedBin = new byte[tokenBin.length - TRANS_NONCE_LEN];
            System.arraycopy(tokenBin, TRANS_NONCE_LEN, encryptedBin, 0, encryptedBin.length);
            byte[] accessKeyBin = Base64.decode(key, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(accessKeyBin, "AES");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonceBin);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
            return cipher.doFinal(encryptedBin);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts no plaintext and feeds the input only as associated data, so doFinal returns just
     * the 12-byte tag that authenticates it under key and iv.
     */
    private static byte[] GenerateDigest(byte[] key, byte[] iv, byte[] plaintext) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec params = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, params);

            cipher.updateAAD(plaintext);
            return cipher.doFinal();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypting the bare tag over the same associated data gives empty output when the tag
     * matches. A mismatch throws, and the catch turns that into false.
     */
    private static boolean VerifyDigest(byte[] key, byte[] iv, byte[] plaintext, byte[] digest) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec params = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, params);

            cipher.updateAAD(plaintext);
            return cipher.doFinal(digest).length == 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Both strings are converted with the platform default charset. Returns the 32-byte
     * HMAC-SHA256 value, or null on failure.
     */
    public static byte[] CalculateHMAC(String message, String key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            mac.init(secretKey);
            return mac.doFinal(message.getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recomputes the HMAC of message under key and compares it byte for byte with hmac.
     */
    private static boolean AuthenticateMessage(String message, String key, byte [] hmac) {
        byte[] calculatedHmac = CalculateHMAC(message, key);
        return Arrays.equals(hmac, calculatedHmac);
    }
}
