/*
 * Writes damaged values straight into the user_settings preferences under the stored-token key. It
 * then checks that reading gives an empty string and that UserCenterManager reports no login, with
 * no crash.
 */
package com.shop.chaozhi.util;

import android.content.Context;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.page.user.UserCenterManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A stored token that cannot be deciphered reads back as "": the user is logged out, no crash. */
public class SettingsManagerTest extends AppTestBase {

    private static void storeToken(String raw) {
        // commit() writes synchronously, so the value is in place before the next read.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE)
                .edit().putString("oupeng_uc_d", raw).commit();
    }

    @Test
    public void damagedStoredTokenCountsAsLoggedOut() {
        storeToken("not a ciphered token");
        assertEquals("", SettingsManager.getInstance().getStringSafe("oupeng_uc_d"));
        assertFalse(UserCenterManager.getInstance().isLogined());
    }

    @Test
    public void tokenCipheredUnderAnotherKeyCountsAsLoggedOut() throws Exception {
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is made in the test, and the test expects it to differ from the one the app
        // deciphers with.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
        // Stored as the IV in hex followed by the ciphertext in hex. "a-token" is 7 bytes, which
        // PKCS5 pads to one 16-byte block.
        storeToken(AESUtils.toHex(iv) + AESUtils.toHex(cipher.doFinal("a-token".getBytes(StandardCharsets.UTF_8))));
        assertFalse(UserCenterManager.getInstance().isLogined());
    }
}
