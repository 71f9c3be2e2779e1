package com.valneno.imvu2go;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows an array of Option rows, each with an optional icon, its text and a radio-button image.
 * The selected option is found by text, not index: m_selected is compared with each option's text,
 * ignoring case. setOptions and setSelected only store their values, and neither calls
 * notifyDataSetChanged, so rows show the change only after the list is redrawn.
 */
public class OptionsAdapter extends BaseAdapter {

	private Option[] m_options = null;
	private Activity m_activity = null;
	private String m_selected = null;
	
	public OptionsAdapter(Activity a) {
		m_activity = a;
	}
	
	@Override
	public int getCount() {
		// A null array counts as zero rows, so the adapter is usable before setOptions.
		return m_options == null ? 0 : m_options.length;
	}
	
	public void setSelected(String s) {
		m_selected = s;
	}
	
	public String getSelected() {
		return m_selected;
	}
	
	public void setOptions(Option[] options) {
		m_options = options;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null array or a position at or past the end.
		return (m_options == null || position >= m_options.length) ? 
				null : m_options[position];
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	static private class OptionWrapper {
		ImageView icon;
		ImageView check;
		TextView text;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			OptionWrapper ow = new OptionWrapper();

			rowView = inflater.inflate(R.layout.options_dialog_item, null);

			ow.icon = (ImageView)rowView.findViewById(R.id.icon);
			ow.check = (ImageView)rowView.findViewById(R.id.check);
			ow.text = (TextView)rowView.findViewById(R.id.option);
			
			rowView.setTag(ow);
		}
		
		OptionWrapper ow = (OptionWrapper)rowView.getTag();
		// The array is indexed without a check, so position must stay below getCount.
		Option o = m_options[position];

		// The match is on text and ignores case, so every option whose text equals m_selected
		// shows as active; for example, "Red" and "red" would both match "RED".
		if (m_selected != null && m_selected.equalsIgnoreCase(o.text)) {
		    ow.check.setImageResource(R.drawable.radiobutton_active);
		}
		else {
		    ow.check.setImageResource(R.drawable.radiobutton_inactive);
		}
		
		// An icon id of 0 means no icon. GONE hides the image and also removes its space from the
		// row.
		if (o.icon != 0) {
		    ow.icon.setVisibility(View.VISIBLE);
		    ow.icon.setImageResource(o.icon);
		}
		else {
		    ow.icon.setVisibility(View.GONE);
		}
		
		ow.text.setText(o.text);

		return rowView;
	}
}
