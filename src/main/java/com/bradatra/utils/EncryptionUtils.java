/*
 * Encrypts strings with an AES-GCM key kept in the Android Keystore under one fixed alias, stores
 * the result in the default SharedPreferences, and can later read, decrypt, remove or search those
 * entries. encrypt creates the key on first use, stores Base64 of the IV followed by the
 * ciphertext under the caller's key, and returns the same text. decrypt reverses this by taking
 * the first 12 bytes as the IV. Each step appends a marker to AppConstant.DBEncryptMsg or
 * DBDecryptMsg, so those strings show how far a call got.
 */
package com.bradatra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.leltekultrasound.constants.AppConstant;

import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptionUtils {
    /**
     * Because there is no padding, the ciphertext is the plaintext length plus the 16-byte tag set
     * by TAG_SIZE.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Every encrypted entry depends on this one Keystore key; if the alias is removed, no stored
     * value can be decrypted.
     */
    private static final String KEY_ALIAS = "my_aes_key";
    /**
     * Must match the IV length the cipher produces in encrypt, because decrypt takes exactly this
     * many leading bytes as the IV.
     */
    private static final int IV_SIZE = 12; // GCM recommended IV size
    private static final int TAG_SIZE = 128; // GCM tag size in bits
    private SharedPreferences prefs;
    private static Context context; // 用来取代 AppContext 的 context

    // 初始化 context
    public static void setContext(Context appContext) {
        context = appContext;
    }

    /*
        建立key
     */
    private static SecretKey getSecretKey() {
        try {        // 使用 KeyStore 中的密钥 生成密钥
            // load(null) must be called before an AndroidKeyStore instance can be queried; any
            // failure here or during generation is rethrown as a RuntimeException.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) { // 一樣alia
                Log.d("2024xxxx", "SecretKey getSecretKey() 1_1 already has key");
                return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key can only be used for GCM without padding, which matches TRANSFORMATION;
            // using it with another mode fails at cipher.init.
            keyGenerator.init(new KeyGenParameterSpec.Builder( // 產生Key的設定
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT) // 加密用途 1:Encrypt or Decrypt
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM) // 定義區塊加密方式 1:GCM
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE) // 定義使用 NoPadding
                    .build());
            Log.d("2024xxxx", "SecretKey getSecretKey() 2_1 does not have key. To generate one");
            return keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get or generate key", e);
        }
    }

    /**
     * Only reports whether the alias exists and never creates a key, unlike getSecretKey.
     */
    public static boolean checkSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Log.d("2024xxxx", "checkSecretKey 1_1");
            if (keyStore.containsAlias(KEY_ALIAS)) { // 一樣alia
                Log.d("2024xxxx", "checkSecretKey 1_2 returns TRUE");
                return true;
            }
            Log.d("2024xxxx", "checkSecretKey 1_3 returns FALSE");
            return false;
        } catch (Exception e) {
            Log.d("2024xxxx", "checkSecretKey 1_4");
            throw new RuntimeException("Failed to get or generate key", e);
        }
    }

    public static String encrypt(String key, String plainText) throws Exception {
        // 建立 Cipher
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 取得或創建 SecretKey
        SecretKey secretKey = getSecretKey();
        AppConstant.DBEncryptMsg += "_S1";
        //設定成加密模式
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        AppConstant.DBEncryptMsg += "_S2";
        // initialization vector
        byte[] iv = cipher.getIV();
        // 執行加密
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
        AppConstant.DBEncryptMsg += "_S3";
        Log.d("2024xxxx", "String encrypt 1_1 to get iv and encryptedBytes");

        // 將 IV 和加密後的數據組合在一起
        byte[] ivAndEncryptedBytes = new byte[iv.length + encryptedBytes.length];
        System.arraycopy(iv, 0, ivAndEncryptedBytes, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, ivAndEncryptedBytes, iv.length, encryptedBytes.length);
        AppConstant.DBEncryptMsg += "_S4";
        Log.d("2024xxxx", "String encrypt 1_2 to combine iv and encryptedBytes");

        // 存入 preferenceData
        saveToPersistentStorage(key, android.util.Base64.encodeToString(ivAndEncryptedBytes, android.util.Base64.DEFAULT));
        AppConstant.DBEncryptMsg += "_S5";
        Log.d("2024xxxx", "String encrypt 1_3 to save to preferenceData");

        Log.d("2024xxxx", "String encrypt 1_4 to return Base64.encodeToString = " + Base64.encodeToString(ivAndEncryptedBytes, Base64.DEFAULT));


        // 返回加密後的數據
        return android.util.Base64.encodeToString(ivAndEncryptedBytes, android.util.Base64.DEFAULT);
    }

    private static void saveToPersistentStorage(String key, String data) {
        // 获取并更新 SharedPreferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance().getAppContext()).edit();
        editor.putString(key, data);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a decrypt right after this sees the new value.
        editor.apply();

        Log.d("2024xxxx", "saveToPersistentStorage 1_1 with data = " + data);
    }


    /**
     * The parameter is the preference key under which encrypt stored the data, not the text to
     * decrypt.
     */
    public static String decrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKey secretKey = getSecretKey();
        AppConstant.DBDecryptMsg += "_S1"; //Success

        // 從 preferenceData 讀取加密過的 Data
        String ivAndEncryptedDataBase64 = readFromPersistentStorage(plainText);
        AppConstant.DBDecryptMsg += "_S2"; //Success
        Log.d("2024xxxx", "readFromPersistentStorage with itemName = " + plainText + " The data is: " + ivAndEncryptedDataBase64);


        // A missing key gives null, which stops the call here before any Base64 decoding.
        if (ivAndEncryptedDataBase64 == null) {
            throw new RuntimeException("No data found in persistent storage.");
        }
        AppConstant.DBDecryptMsg += "_S3"; //Success

        // 解碼 Base64
        byte[] ivAndEncryptedBytes = Base64.decode(ivAndEncryptedDataBase64, Base64.DEFAULT);
        AppConstant.DBDecryptMsg += "_S4"; //Success

        // 分割 IV 和加密過的數據
        byte[] iv = new byte[IV_SIZE];
        System.arraycopy(ivAndEncryptedBytes, 0, iv, 0, iv.length);
        byte[] encryptedBytes = new byte[ivAndEncryptedBytes.length - iv.length];
        System.arraycopy(ivAndEncryptedBytes, iv.length, encryptedBytes, 0, encryptedBytes.length);
        AppConstant.DBDecryptMsg += "_S5"; //Success

        // 設定成解密模式及使用 iv
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_SIZE, iv));

        // Decrypt data
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        AppConstant.DBDecryptMsg += "_S6"; //Success

        return new String(decryptedBytes, "UTF-8");
    }

    private static String readFromPersistentStorage(String plainText) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance().getAppContext());
            Log.d("2024xxxx", "readFromPersistentStorage 1_1 with plainText = " + plainText + ", data = " + prefs.getString(plainText, ""));

            AppConstant.DBDecryptMsg += "_plainText_" +  plainText  +  "_Data_" + prefs.getString(plainText, "NULL");
            // Returns null rather than "" for a missing key; a non-String value under the key
            // makes getString throw, and that is rethrown as a RuntimeException.
            return prefs.getString(plainText, null);
        } catch (Exception e) {
            Log.d("2024xxxx", "readFromPersistentStorage Exception e");
            throw new RuntimeException("Failed to read from persistent storage", e);
        }
    }

    public static void remove(String plainText) {
        // 從 preferenceData 中移除key以及相關資料
        removeFromPersistentStorage(plainText);
    }

    private static void removeFromPersistentStorage(String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance().getAppContext()).edit();
        editor.remove(key);
        editor.apply();
        Log.d("2024xxxx", "removeFromPersistentStorage with itemName = " + key );
    }

    /**
     * Scans the preference entries in the map's iteration order and stops at the first String
     * value that shares any 10-character run with InputValue. Returns -1 when nothing matches, -2
     * when the matched key's digits cannot be parsed, and otherwise those digits as a long.
     */
    public static long getKeyFromPersistentStorage(String InputValue ) {
        // 從 preferenceData 找key以及相對應的ID
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance().getAppContext());
        // 通过 getAll() 获取所有键值对
        AppConstant.DBDecryptMsg += "_Input_" + InputValue;
        Log.d("2024xxxx", "getKeyFromPersistentStorage 1_1 with InputValue = " + InputValue);
        Map<String, ?> allEntries = prefs.getAll();
        Log.d("2024xxxx", "getKeyFromPersistentStorage 1_2");

        final String[] foundKey = {null}; // 初始化为 null
        // 遍历所有键值对
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Log.d("2024xxxx", "getKeyFromPersistentStorage 1_3 with key, value = (" + key + ", " + value + ")");

            // 检查值是否为字符串类型
            String pVal = "";

            if (value instanceof String) {
                // "&#10;" is the XML entity for a newline, turned back before trimming. Non-String
                // values keep "" and never match.
                pVal = ((String) value).replace("&#10;", "\n").trim();
            }

            // 执行检查逻辑
            if (value instanceof String && hasAtLeastMoreConsecutiveChars(InputValue, pVal)) {
                // A one-element array holds the match; only the first match is kept, because the
                // loop breaks here.
                foundKey[0] = key;

                AppConstant.DBDecryptMsg += "_Key_" + key;
                AppConstant.DBDecryptMsg += "_PVal_" + value;

                Log.d("2024xxxx", "FoundKey = " + key);
                Log.d("2024xxxx", "getKeyFromPersistentStorage 1_4" );
                break; // 找到匹配项后退出循环
            }
            else{
                Log.d("2024xxxx", "getKeyFromPersistentStorage 1_5" );
            }
        }

        if(foundKey[0] == null){
            AppConstant.DBDecryptMsg += "_Key_NULL";
            return -1; // 或其他默认值，表示未找到
        }
        // 检查是否找到了合适的 key
        else if (!foundKey[0].isEmpty()) {
            AppConstant.DBDecryptMsg += "_FKey_" +  foundKey[0];
            Log.d("2024xxxx", "Long.parseLong(numberString) 1_1 with foundKey[0] = " + foundKey[0] );
            // Keeps only the digits, e.g. key "user_42_name" gives "42" and returns 42; a key with
            // no digits gives "", which parseLong rejects, so the result is -2, as it is for digit
            // runs beyond the long range.
            String numberString = foundKey[0].replaceAll("\\D+", "");
            AppConstant.DBDecryptMsg += "_ID_" + numberString;


            try {
                return Long.parseLong(numberString);
            } catch (NumberFormatException e) {
                AppConstant.DBDecryptMsg += "_Long_Fail";
                return -2; // 返回 -2 表示解析失败
            }
        } else {
            Log.d("2024xxxx", "Long.parseLong(numberString) 1_2 with foundKey[0] = " + foundKey[0] );
            AppConstant.DBDecryptMsg += "_KeyE_" +  foundKey[0];
            return -1; // 未找到匹配的 key
        }
    }

    // 檢查 tmpValue 是否包含 inputValue 中任意連續 10 個字元
    private static boolean hasAtLeastMoreConsecutiveChars(String inputValue, String tmpValue) {
        // Slides a 10-character window across the input, e.g. length 12 checks i = 0, 1 and 2; an
        // input shorter than 10 never enters the loop and returns false.
        for (int i = 0; i <= inputValue.length() - 10; i++) {
            String subString = inputValue.substring(i, i + 10);
            if (tmpValue.contains(subString)) {
                return true;
            }
        }

        return false;
    }
}
