/*
 * Supplies list rows for probe names, each showing the name, a type label, a type icon and a
 * marker when the name equals the last-used probe stored under the key "LastTimeProbe". Label and
 * icon both come from the second dash-separated part of the name, parsed as an integer code:
 * getProbeTypeString looks the code up in probeTypeMap, and getProbeTypeICON matches it against
 * fixed groups of codes. The constructor refills the two static maps through initProbeType, and
 * getProbeTypeICONByName reads the label-to-icon map built there. setLastTimeProbe and
 * getLastTimeProbe use the same preference key that getView checks.
 */
package com.bradatra.leltekultrasound.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatra.leltekultrasound.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeListAdapter extends BaseAdapter {
    private List<String> ultraProbeList = new ArrayList<String>();
    /**
     * Output slot of getProbeTypeString, read right after that call in getView; one field serves
     * all rows, so it holds only the label of the row bound last.
     */
    private String ultraProbeType = "";
    private int ultraProbeImageID = 0;
    private Context _context;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so every instance shares both maps; each constructor clears and refills them.
     */
    private static Map<Integer, String> probeTypeMap = new HashMap<>();
    private static Map<String, Integer> probeNameToDrawableMap = new HashMap<>();

    public ProbeListAdapter(Context context, List<String> ultraProbeList) {
        // Keeps the caller's list reference, so later changes to that list show once the adapter
        // redraws.
        this.ultraProbeList = ultraProbeList;
        _context = context;
        // The preferences file and the key inside it share the name "LastTimeProbe".
        sharedPreferences = _context.getSharedPreferences("LastTimeProbe", Context.MODE_PRIVATE);
        initProbeType();
    }

    @Override
    public int getCount() {
        return ultraProbeList.size();
    }

    @Override
    public Object getItem(int location) {
        return ultraProbeList.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused without inflating; the marker's visibility is set in both
        // branches below, so it never keeps another row's state.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_probe_list, null);
        }

        // Worked example: "P-49-7" splits into three parts, code 49 gives its probeTypeMap label
        // and the ic_linear icon; "P-49" has two parts, so it gets "None" and ic_convex.
        String ultraProbeName = ultraProbeList.get(position);
        TextView txvProbeName = (TextView) convertView.findViewById(R.id.txvProbeName);
        txvProbeName.setText(ultraProbeName);

        getProbeTypeString(ultraProbeName);
        TextView txvProbeType = (TextView) convertView.findViewById(R.id.txvProbeType);
        txvProbeType.setText(ultraProbeType);

        ImageView imgProbeType = (ImageView) convertView.findViewById(R.id.imgProbeType);
        // Same split as getProbeTypeString, so a name with fewer than three parts gets the convex
        // icon without any parsing.
        String[] tmp = ultraProbeName.split("-");
        if (tmp.length < 3) {
            imgProbeType.setImageResource(R.drawable.ic_convex);
        } else {
            imgProbeType.setImageResource(getProbeTypeICON(tmp[1]));
        }

        TextView txvLastTimeProbe = (TextView) convertView.findViewById(R.id.txvLastTimeProbe);
        // Each row whose name exactly equals the stored name shows the marker, so duplicate names
        // in the list would each show it.
        if (ultraProbeName.equals(sharedPreferences.getString("LastTimeProbe", ""))) {
            txvLastTimeProbe.setVisibility(View.VISIBLE);
        } else {
            txvLastTimeProbe.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Sets ultraProbeType instead of returning a value, and parts after the second are ignored.
     * String.split drops trailing empty parts, so "P-49-" yields only two parts and the label
     * "None"; a non-numeric code such as "P-A1-7", or a number with no map entry, also yields
     * "None".
     */
    private void getProbeTypeString(String name) {
        String[] tmp = name.split("-");
        if (tmp.length < 3) {
            ultraProbeType = "None";
        } else {
            try {
                int type = Integer.parseInt(tmp[1]);
                if (probeTypeMap.get(type) != null) {
                    ultraProbeType = probeTypeMap.get(type);  // 使用已建立的對照表
                } else {
                    ultraProbeType = "None";
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException _ex) {
                ultraProbeType = "None";
            }
        }
    }

    /**
     * Tests the code against the groups in order and returns the first matching drawable; a code
     * in no group and text that is not an integer both fall back to ic_convex. Integer.parseInt
     * also accepts a leading sign, so "+48" is treated as 48.
     */
    private static int getProbeTypeICON(String typeStr) {
        try {
            int type = Integer.parseInt(typeStr);
            // Check for Linear probes
            if (type == 48 || type == 49 || type == 501 || type == 8049 || type == 51 || type == 53 ||
                    type == 491 || type == 54 || type == 8054) {
                return R.drawable.ic_linear;
            } else if (type == 149 || type == 8149 || type == 8155 || type == 249 || type == 253 ||
                    type == 255 || type == 155 || type == 154 || type == 8154 || type == 156 ||
                    type == 8156 || type == 158 || type == 8158 || type == 159 || type == 8159) {
                return R.drawable.ic_linear_128;
            }
            // Check for Convex probes
            if (type == 47 || type == 42 || type == 43 || type == 441 || type == 8042 || type == 8043 ||
                    type == 439 || type == 431 || type == 8041 || type == 41 || type == 747 ||
                    type == 8747 || type == 743) {
                return R.drawable.ic_convex;
            } else if ((type == 147 || type == 8147 || type == 8141 || type == 141 ||
                    type == 140 || type == 8140)) {
                return R.drawable.ic_convex_128;
            }
            // Check for Micro Convex probes
            if (type == 45 || type == 46 || type == 8046 || type == 746 || type == 8746) {
                return R.drawable.ic_micro_convex;
            } else if ((type == 146 || type == 8146)) {
                return R.drawable.ic_micro_convex_128;
            }
            // Check for Phased Array probes
            if (type == 21 || type == 22 || type == 23 || type == 8023 || type == 723 || type == 8723) {
                return R.drawable.ic_phased_array;
            } else if ((type == 123 || type == 8123 || type == 124 || type == 8124)) {
                return R.drawable.ic_phased_array_128;
            }
            // Check for Endo probes
            if (type == 57 || type == 8057 || type == 757 || type == 8757) {
                return R.drawable.ic_endo;
            } else if ((type == 157 || type == 8157)) {
                return R.drawable.ic_endo_128;
            }
            // Check for Linear/Convex probes
            if (type == 169 || type == 170 ||
                    type == 8170) {
                return R.drawable.ic_linear_lx192;
            } else if (type == 163 || type == 8163) {
                return R.drawable.ic_convex_lx192;
            }

            // Seven-digit codes are tested only after every shorter group has failed; they still
            // fit in an int, so parsing them does not overflow.
            if (type == 1690163 || type == 1698163 || type == 1630169 || type == 1638169 ||
                    type == 1630170 || type == 1638170 || type == 1700163 || type == 1708163) {
                return R.drawable.ic_linear_convex_lx192;
            } else if ((type == 1550147 || type == 1558147 || type == 1470155 || type == 1478155)) {
                return R.drawable.ic_linear_convex_lx128;
            }

            // Check for Linear/Phased array probes
            if (type == 1230170 || type == 1238170 || type == 1700123 || type == 1708123 ||
                    type == 1240170 || type == 1248170 || type == 1700124 || type == 1708124) {
                return R.drawable.ic_linear_phased_array_lx192;
            } else if (type == 1550123 || type == 1558123 || type == 1230155 || type == 1238155 ||
                    type == 1550124 || type == 1558124 || type == 1240155 || type == 1248155) {
                return R.drawable.ic_linear_phased_array_lx128;
            }

            // Default
            return R.drawable.ic_convex;
        } catch (NumberFormatException e) {
            // Reached for any code text that is not an integer, including an empty second part.
            return R.drawable.ic_convex;
        }
    }

    // 初始化探頭類型對照表
    private static void initProbeType() {
        // 創建探頭類型映射表
        probeTypeMap.clear();

        // Keys are the integer codes parsed from probe names. Several codes share one label, and
        // some codes, such as 44 or 441, map to their own digits as text.
        probeTypeMap.put(21, "LU710PA");
        probeTypeMap.put(22, "LU710PA");
        probeTypeMap.put(23, "LU710PA");
        probeTypeMap.put(42, "LU700C");
        probeTypeMap.put(43, "LU700C");
        probeTypeMap.put(44, "44");
        probeTypeMap.put(45, "45");
        probeTypeMap.put(46, "LU710M");
        probeTypeMap.put(47, "LU700C");
        probeTypeMap.put(48, "LU700L");
        probeTypeMap.put(49, "LU700L");
        probeTypeMap.put(50, "710L");
        probeTypeMap.put(51, "LU710LH");
        probeTypeMap.put(52, "52");
        probeTypeMap.put(231, "710PA");
        probeTypeMap.put(431, "700C");
        probeTypeMap.put(441, "441");
        probeTypeMap.put(442, "442");
        probeTypeMap.put(451, "451");
        probeTypeMap.put(461, "710M");
        probeTypeMap.put(471, "700C");
        probeTypeMap.put(491, "700L");
        probeTypeMap.put(501, "LU710L");
        probeTypeMap.put(502, "710L");
        probeTypeMap.put(149, "LK128L");
        probeTypeMap.put(147, "LK128C");
        probeTypeMap.put(123, "LK128PA");
        probeTypeMap.put(146, "LK128M");
        probeTypeMap.put(157, "LK128E");
        probeTypeMap.put(57, "LU710E");
        probeTypeMap.put(53, "LU710LH");
        probeTypeMap.put(54, "LU710L");
        probeTypeMap.put(249, "128L");
        probeTypeMap.put(253, "LK128LH");
        probeTypeMap.put(163, "192C");
        probeTypeMap.put(169, "192L");
        probeTypeMap.put(155, "LK128L");
        probeTypeMap.put(255, "128L");
        probeTypeMap.put(8043, "LU300C");
        probeTypeMap.put(8042, "300C");
        probeTypeMap.put(439, "LU710C");
        probeTypeMap.put(8049, "LU300L");
        probeTypeMap.put(8046, "LU300M");
        probeTypeMap.put(8057, "LU300E");
        probeTypeMap.put(8023, "LU300PA");
        probeTypeMap.put(8149, "128L");
        probeTypeMap.put(8147, "LV128C");
        probeTypeMap.put(8123, "LV128PA");
        probeTypeMap.put(8146, "LV128M");
        probeTypeMap.put(8157, "LV128E");
        probeTypeMap.put(8054, "LU300L");
        probeTypeMap.put(41, "710C");
        probeTypeMap.put(141, "128C");
        probeTypeMap.put(8041, "LU300C");
        probeTypeMap.put(8141, "LV128C");
        probeTypeMap.put(154, "128L");
        probeTypeMap.put(8154, "LV128L");
        probeTypeMap.put(8155, "LV128L");
        probeTypeMap.put(1690163, "LX192LC");
        probeTypeMap.put(1550147, "LX128LC");
        probeTypeMap.put(1550123, "LX128LP");
        probeTypeMap.put(1698163, "LXV192LC");
        probeTypeMap.put(1558147, "LXV128LC");
        probeTypeMap.put(1558123, "LXV128LP");
        probeTypeMap.put(1630169, "LX192LC");
        probeTypeMap.put(1470155, "LX128LC");
        probeTypeMap.put(1230155, "LX128LP");
        probeTypeMap.put(1638169, "LXV192LC");
        probeTypeMap.put(1478155, "LXV128LC");
        probeTypeMap.put(1238155, "LXV128LP");
        probeTypeMap.put(1630170, "LX192LC");
        probeTypeMap.put(1638170, "LXV192LC");
        probeTypeMap.put(1700163, "LX192LC");
        probeTypeMap.put(1708163, "LXV192LC");
        probeTypeMap.put(1230170, "LX192LP");
        probeTypeMap.put(1238170, "LXV192LP");
        probeTypeMap.put(1700123, "LX192LP");
        probeTypeMap.put(1708123, "LXV192LP");
        probeTypeMap.put(140, "128C");
        probeTypeMap.put(156, "128L");
        probeTypeMap.put(170, "192L");
        probeTypeMap.put(8163, "192C");
        probeTypeMap.put(8170, "192L");
        probeTypeMap.put(8140, "128C");
        probeTypeMap.put(8156, "128L");
        probeTypeMap.put(723, "LU710PA");
        probeTypeMap.put(746, "LU710M");
        probeTypeMap.put(747, "LU710C");
        probeTypeMap.put(757, "LU710E");
        probeTypeMap.put(8723, "LU300PA");
        probeTypeMap.put(8746, "LU300M");
        probeTypeMap.put(8747, "LU300C");
        probeTypeMap.put(8757, "LU300E");
        probeTypeMap.put(158, "128L");
        probeTypeMap.put(8158, "128L");
        probeTypeMap.put(124, "128PA");
        probeTypeMap.put(8124, "128PA");
        probeTypeMap.put(1550124, "LX128LP");
        probeTypeMap.put(1558124, "LXV128LP");
        probeTypeMap.put(1240155, "LX128LP");
        probeTypeMap.put(1248155, "LXV128LP");
        probeTypeMap.put(1240170, "LX192LP");
        probeTypeMap.put(1248170, "LXV192LP");
        probeTypeMap.put(1700124, "LX192LP");
        probeTypeMap.put(1708124, "LXV192LP");
        probeTypeMap.put(743, "LU700C");
        probeTypeMap.put(159, "128L");
        probeTypeMap.put(8159, "128L");

        // 建立探頭名稱到圖標的映射
        probeNameToDrawableMap.clear();

        // Derives icons per label: each label takes the icon of one of its codes. For example,
        // code 44 is in no icon group, so label "44" gets ic_convex. When codes sharing a label
        // give different icons, the entry that HashMap iteration visits last wins.
        for (Map.Entry<Integer, String> entry : probeTypeMap.entrySet()) {
            int key = entry.getKey();
            String probeName = entry.getValue();

            // key + "" turns the code back into text because getProbeTypeICON parses a string.
            probeNameToDrawableMap.put(probeName, getProbeTypeICON(key + ""));
        }
        // These labels are not values in probeTypeMap, so they get fixed icons here; put would
        // replace any icon already derived for the same label.
        probeNameToDrawableMap.put("LX128L", R.drawable.ic_linear_128);
        probeNameToDrawableMap.put("LX128PA", R.drawable.ic_phased_array_128);
        probeNameToDrawableMap.put("LX128C", R.drawable.ic_convex_128);
        probeNameToDrawableMap.put("LX192L", R.drawable.ic_linear_128);
        probeNameToDrawableMap.put("LX192PA", R.drawable.ic_phased_array_128);
        probeNameToDrawableMap.put("LX192C", R.drawable.ic_convex_128);
        probeNameToDrawableMap.put("LXV128L", R.drawable.ic_linear_128);
        probeNameToDrawableMap.put("LXV128PA", R.drawable.ic_phased_array_128);
        probeNameToDrawableMap.put("LXV128C", R.drawable.ic_convex_128);
        probeNameToDrawableMap.put("LXV192L", R.drawable.ic_linear_128);
        probeNameToDrawableMap.put("LXV192PA", R.drawable.ic_phased_array_128);
        probeNameToDrawableMap.put("LXV192C", R.drawable.ic_convex_128);
    }

    // 根據探頭名稱獲取探頭圖標
    public static int getProbeTypeICONByName(String probeName) {
        if (probeNameToDrawableMap == null) {
            initProbeType();
        }
        // Matches on exact, case-sensitive labels, not on full dash-separated probe names. An
        // unknown or null name gets ic_convex.
        return probeNameToDrawableMap.getOrDefault(probeName, R.drawable.ic_convex);
    }

    public void setLastTimeProbe(String name) {
        // apply() updates the in-memory value at once and writes to disk in the background, so
        // getView and getLastTimeProbe see the new name right away. Rows already on screen change
        // only when the list redraws.
        sharedPreferences.edit().putString("LastTimeProbe", name).apply();
    }

    public String getLastTimeProbe() {
        // Returns "" when no name has been stored yet.
        return sharedPreferences.getString("LastTimeProbe", "");
    }

}
