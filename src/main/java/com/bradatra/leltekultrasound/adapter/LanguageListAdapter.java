/*
 * Supplies rows for a list of language names, highlighting the row whose index equals selected_pos
 * with a visible sign image, bold text and a larger text size taken from a dimension resource;
 * every other row hides the sign and uses the normal typeface and a smaller dimension.
 */
package com.bradatra.leltekultrasound.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatra.leltekultrasound.R;

public class LanguageListAdapter extends BaseAdapter {
    private String[] languageList;
    private Context _context;
    private SharedPreferences sharedPreferences;
    /**
     * Index of the highlighted row, read on every getView call; -1 matches no position, so no row
     * is highlighted until a caller sets it, and a new value shows only when the list redraws its
     * rows.
     */
    public int selected_pos = -1;

    public LanguageListAdapter(Context context, String[] multiLang) {
        languageList = multiLang;
        _context = context;
    }

    @Override
    public int getCount() {
        return languageList.length;
    }

    @Override
    public Object getItem(int location) {
        return languageList[location];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row may still carry another row's highlight, which is why both branches below
        // reset visibility, typeface and size.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.language_list, null);
        }

        String language = languageList[position];

        TextView languageName = (TextView) convertView
                .findViewById(R.id.txv_language);
        languageName.setText(language);
        ImageView flag = (ImageView) convertView
                .findViewById(R.id.selected_sign);
        if (position == selected_pos) {
            flag.setVisibility(View.VISIBLE);
            languageName.setTypeface(Typeface.DEFAULT_BOLD);
            languageName.setTextSize((int) _context.getResources().getDimension(R.dimen.language_selected));
        } else {
            flag.setVisibility(View.GONE);
            languageName.setTypeface(Typeface.DEFAULT);
            languageName.setTextSize((int) _context.getResources().getDimension(R.dimen.language_non_selected));
        }
        return convertView;
    }
}
