package com.bradatra.leltekultrasound.model;

import java.util.HashMap;

/**
 * OB 參數快取容器。
 * <p>
 * 以 Entry 的 obType（即 KEY）新增 / 修改 / 刪除各測量結果。
 */
public class OBParamsCache {

    /** 「無數值」預設值 */
    public static final String DEFAULT_VALUE = "---";

    /**
     * 單一測量參數的快取資料。
     * <p>
     * obType 為 KEY。
     */
    public static class Entry {
        /** KEY */
        public final int obType;
        public final String ageWD;
        /** 年齡字串 */
        public final String ageW;
        /** 測量值字串 */
        public final String value;
        /** 預估生產日 */
        public final String edd;

        public Entry(int obType, String ageWD, String ageW, String value, String edd) {
            this.obType = obType;
            // Null fields become "---", so readers can compare against DEFAULT_VALUE without a
            // null check.
            this.ageWD  = (ageWD  != null) ? ageWD  : DEFAULT_VALUE;
            this.ageW   = (ageW   != null) ? ageW   : DEFAULT_VALUE;
            this.value  = (value  != null) ? value  : DEFAULT_VALUE;
            this.edd    = (edd    != null) ? edd    : DEFAULT_VALUE;
        }

        /**
         * 從 String[] 建立 Entry。
         *
         * @param data String[5]: [obType, ageWD, ageW, value, EDD]
         * @return 建立的 Entry；data 為 null 或 data[0] 為 "---" 時回傳 {@code null}
         */
        public static Entry fromFetalAgeArray(String[] data) {
            // data[0] must be non-null and numeric. Otherwise this throws NullPointerException or
            // NumberFormatException instead of returning null.
            if (data == null || data[0].equals(DEFAULT_VALUE)) return null;
            return new Entry(Integer.parseInt(data[0]), data[1], data[2], data[3], data[4]);
        }

        /**
         * 將本 Entry 轉換為 String[5] 格式。
         *
         * @return String[5]: [obType, ageWD, ageW, value, EDD]
         */
        public String[] toFetalAgeArray() {
            // Uses the same order that fromFetalAgeArray reads, so the two round-trip.
            return new String[]{ String.valueOf(obType), ageWD, ageW, value, edd };
        }
    }

    /**
     * 犬科 HD/BD 複合快取（HD 與 BD 同組，以一個 KEY 儲存）。
     * <p>
     * 與 {@link Entry} 不同，本類別同時持有 HD 與 BD 兩組資料。
     */
    public static class CanineHDBDEntry {
        public final int obType;
        // HD 資料
        public final String hdAgeWD;
        public final String hdValue;
        public final String hdAge;
        public final String hdEdd;
        // BD 資料
        public final String bdAgeWD;
        public final String bdValue;
        public final String bdAge;
        public final String bdEdd;

        /**
         * @param data String[10]: [obType, hdAgeWD, hdAge, hdValue, hdEdd,
         *                           (未使用), bdAgeWD, bdAge, bdValue, bdEdd]
         */
        public CanineHDBDEntry(String[] data) {
            // There is no null or "---" check here, so data needs at least 10 elements and a
            // numeric data[0].
            this.obType = Integer.parseInt(data[0]);
            this.hdAgeWD = (data[1] != null) ? data[1] : DEFAULT_VALUE;
            this.hdAge   = (data[2] != null) ? data[2] : DEFAULT_VALUE;
            this.hdValue = (data[3] != null) ? data[3] : DEFAULT_VALUE;
            this.hdEdd   = (data[4] != null) ? data[4] : DEFAULT_VALUE;
            // data[5] 未使用
            this.bdAgeWD = (data[6] != null) ? data[6] : DEFAULT_VALUE;
            this.bdAge   = (data[7] != null) ? data[7] : DEFAULT_VALUE;
            this.bdValue = (data[8] != null) ? data[8] : DEFAULT_VALUE;
            this.bdEdd   = (data[9] != null) ? data[9] : DEFAULT_VALUE;
        }
    }

    /** KEY → 測量結果 */
    private final HashMap<Integer, Entry> entryMap = new HashMap<>();

    /** 犬科 HD/BD 複合快取（obType=61），無時為 {@code null} */
    private CanineHDBDEntry canineHDBDEntry = null;

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * 新增 / 覆寫指定 KEY 的快取資料。
     *
     * @param obType KEY
     * @param entry  要存入的 Entry，為 null 時忽略
     */
    public void put(int obType, Entry entry) {
        // The map key is the given obType, which need not equal entry.obType.
        if (entry != null) entryMap.put(obType, entry);
    }

    /**
     * 從 String[5] 直接新增 / 覆寫快取。
     *
     * @param fetalDataStrArray String[5]: [obType, ageWD, ageW, value, EDD]
     */
    public void put(String[] fetalDataStrArray) {
        Entry entry = Entry.fromFetalAgeArray(fetalDataStrArray);
        if (entry != null) {
            entryMap.put(entry.obType, entry);
        }
    }

    /**
     * 儲存犬科 HD/BD 複合資料（HD 與 BD 共用 obType=61 的單一 KEY）。
     *
     * @param data String[10]: [obType, hdAgeWD, hdAge, hdValue, hdEdd,
     *                           (未使用), bdAgeWD, bdAge, bdValue, bdEdd]
     */
    public void putCanineHDBD(String[] data) {
        if (data == null || data[0].equals(DEFAULT_VALUE)) return;
        // The HD half is also stored in entryMap under key 61, whatever data[0] holds. This makes
        // get(61), has(61) and getMidLateValue(61) return the HD values, and it replaces any Entry
        // already put for 61.
        this.canineHDBDEntry = new CanineHDBDEntry(data);
        // 同時將 HD 以 KEY 61 寫入 entryMap
        entryMap.put(61, new Entry(61,
                canineHDBDEntry.hdAgeWD,
                canineHDBDEntry.hdAge,
                canineHDBDEntry.hdValue,
                canineHDBDEntry.hdEdd));
    }

    /**
     * 取得指定 KEY 的快取資料。
     *
     * @param obType KEY
     * @return 對應的 Entry；若尚未儲存則回傳 {@code null}
     */
    public Entry get(int obType) {
        return entryMap.get(obType);
    }

    /**
     * 取得犬科 HD/BD 複合快取（obType=61）。
     *
     * @return CanineHDBDEntry；若尚未儲存則回傳 {@code null}
     */
    public CanineHDBDEntry getCanineHDBD() {
        return canineHDBDEntry;
    }

    /**
     * 判斷指定 KEY 是否已有快取資料。
     *
     * @param obType KEY
     */
    public boolean has(int obType) {
        return entryMap.containsKey(obType);
    }

    /**
     * 移除指定 KEY 的快取資料。
     *
     * @param obType KEY
     */
    public void remove(int obType) {
        entryMap.remove(obType);
        // Removing key 61 also drops the combined HD/BD entry, so the two stores stay in step.
        if (obType == 61) canineHDBDEntry = null;
    }

    /** 清空所有快取資料。 */
    public void clear() {
        entryMap.clear();
        canineHDBDEntry = null;
    }

    // ─── 查詢方法 ─────────────────────────────────────────────────────────────

    /**
     * 回傳指定 KEY 的測量值浮點數。
     * <p>
     * 此方法不做任何文字格式化，僅負責字串 → 浮點數的轉換。
     *
     * @param keyInt KEY（即 obType）
     * @return 測量值的 double；無資料或字串無法解析時回傳 {@code -1.0}
     */
    public double getMidLateValue(int keyInt) {
        Entry entry = entryMap.get(keyInt);
        // -1.0 stands for no entry, "---" or text that does not parse. For example, "12.5" gives
        // 12.5, while "abc" gives -1.0.
        if (entry == null || entry.value.equals(DEFAULT_VALUE)) return -1.0;
        try {
            return Double.parseDouble(entry.value);
        } catch (NumberFormatException e) {
            return -1.0;
        }
    }

    /**
     * 回傳指定 KEY 的年齡字串（{@code entry.ageW}）。
     * 無資料時回傳 {@code "---"}。
     *
     * @param keyInt KEY（即 obType）
     */
    public String getAge(int keyInt) {
        Entry entry = entryMap.get(keyInt);
        // Returns ageW, not ageWD.
        return (entry != null) ? entry.ageW : DEFAULT_VALUE;
    }
}
