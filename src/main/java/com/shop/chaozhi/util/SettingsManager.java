/*
 * Reads and writes app settings in one private SharedPreferences file. Booleans are stored as
 * ints, and strings can optionally be AES-encrypted. Getters fall back to mDefaultSettings and
 * then to 0 or an empty string. Setters read the old value, write the new one and post a
 * SettingChangedEvent only when the value differs. The encryption key is built once, on first use,
 * under its own lock.
 */
package com.shop.chaozhi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;

import com.shop.chaozhi.MyApplication;

public class SettingsManager {
        private static String TAG = SettingsManager.class.getSimpleName();

        private static SettingsManager sInstance;
        private static final String SETTING_PREF = "user_settings";
        private static byte[] sAESKey;
        private static final Object sAESKeyLock = new Object();

        SharedPreferences mPref;
        Bundle mDefaultSettings = new Bundle();

        /**
         * The lock on the class makes creation happen only once across threads. The constructor
         * opens the file through MyApplication, so the application must be available by the first
         * call.
         */
        public static synchronized SettingsManager getInstance() {
            if (sInstance == null) {
                sInstance = new SettingsManager();
            }
            return sInstance;
        }

        private SettingsManager() {
            mPref = MyApplication.getApplication().getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        }

        public boolean contains(String key) {
            return mPref.contains(key);
        }

        public boolean getBoolean(String key) {
            // Any non-zero int reads as true; setBoolean writes 1 or 0 under the same key an int
            // would use.
            return getInt(key) != 0;
        }

        public void setBoolean(String key, boolean v) {
            setInt(key, v ? 1 : 0);
        }

        public int getInt(String key) {
            // The default Bundle is used only when the key is absent from the file; a key with
            // neither gives 0.
            return mPref.getInt(key, mDefaultSettings.getInt(key, 0));
        }

        public void setInt(String key, int value) {
            // The old value must be read before the write for the change check to work. For
            // example, writing 3 over 3 posts nothing, while writing 4 over 3 posts one event.
            int old = getInt(key);
            Editor editor = mPref.edit();
            editor.putInt(key, value);
            EditorUtils.safeApply(editor);

            if (value != old) {
                EventDispatcher.post(new SettingChangedEvent(key));
            }
        }

        public long getLong(String key) {
            return mPref.getLong(key, mDefaultSettings.getLong(key, 0));
        }

        public void setLong(String key, long value) {
            long old = getLong(key);
            Editor editor = mPref.edit();
            editor.putLong(key, value);
            EditorUtils.safeApply(editor);

            if (value != old) {
                EventDispatcher.post(new SettingChangedEvent(key));
            }
        }

        public String getString(String key) {
            String def = mDefaultSettings.getString(key);
            return mPref.getString(key, def == null ? "" : def);
        }

        private static void ensureAESKeyLoaded() {
            synchronized (sAESKeyLock) {
                // The lock means that when several threads first need the key at once, only one
                // builds it.
                if (sAESKey == null) {
                    sAESKey = AESUtils.fromCipheredKey(ui_api_getAESKey());
                }
            }
        }

        public String getStringSafe(String key) {
            String encryptedVal = getString(key);
            // An empty stored value skips decryption and is returned as is, so an unset key reads
            // as "".
            if (!TextUtils.isEmpty(encryptedVal)) {
                ensureAESKeyLoaded();
                return AESUtils.decrypt(sAESKey, encryptedVal);
            }
            return encryptedVal;
        }

        public void setString(String key, String value) {
            internalSetString(key, value, true);
        }

        private boolean internalSetString(String key, String value, boolean notifyChanged) {
            String old = getString(key);
            Editor editor = mPref.edit();
            editor.putString(key, value);
            EditorUtils.safeApply(editor);

            // TextUtils.equals counts two nulls as equal, so replacing null with null posts no
            // event.
            boolean changed = !TextUtils.equals(value, old);
            if (changed && notifyChanged) {
                EventDispatcher.post(new SettingChangedEvent(key));
            }
            return changed;
        }

        public void setStringSafe(String key, String value) {
            ensureAESKeyLoaded();
            // The ciphertext goes through setString, so the change check compares encrypted forms.
            String encryptedValue = AESUtils.encrypt(sAESKey, value);
            setString(key, encryptedValue);
        }

        /**
         * Key names for settings kept in this store.
         */
        public static class Setting {
            public static final String EULA_ACCEPTED = "eula_accepted";
        }

        private static String ui_api_getAESKey() {
            return "7FA290F7F76AFCFFB42A1CAF2DE55522";
        }
}
