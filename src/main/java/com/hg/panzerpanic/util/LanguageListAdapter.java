/*
 * Feeds a list view one row per language name resource; each row shows the name and a flag visible
 * only on the row whose position equals Main's current language ID.
 */
package com.hg.panzerpanic.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanicfree.R;

/**
 * Lists the languages in the order Main.setLanguage maps them; the flag marks the one in use.
 */
public class LanguageListAdapter extends BaseAdapter {
	
	/**
	 * An entry's index is what getView compares with mLanguageID, so moving an entry moves the
	 * flag.
	 */
	private static final int[] LANGUAGE_NAMES = {
		R.string.T_LANGUAGE_EN, R.string.T_LANGUAGE_RU, R.string.T_LANGUAGE_DE, R.string.T_LANGUAGE_FR,
		R.string.T_LANGUAGE_ES, R.string.T_LANGUAGE_ZH, R.string.T_LANGUAGE_ZH_TW, R.string.T_LANGUAGE_IT
	};
	
	public int getCount() {
		return LANGUAGE_NAMES.length;
	}
	
	public Object getItem(int position) {
		return Main.mInstance.getString(LANGUAGE_NAMES[position]);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is kept and only its text and flag are set again.
		if (v == null) v = Main.mInstance.getLayoutInflater().inflate(R.layout.language_list_item, parent, false);
		((TextView) v.findViewById(R.id.lng_list_txt)).setText(LANGUAGE_NAMES[position]);
		v.findViewById(R.id.lng_list_flag).setVisibility(
				position == Main.mInstance.mLanguageID ? View.VISIBLE : View.INVISIBLE);
		return v;
	}
}
