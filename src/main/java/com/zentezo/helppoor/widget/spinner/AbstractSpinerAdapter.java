/*
 * Backs a drop-down ListView with its own copy of the entries. refreshData replaces that copy and
 * the selected index, then asks the list to redraw. getView then fills one recycled or newly
 * inflated spinner_item row per entry with the text from getItemText, and marks the selected row.
 * Subclasses supply only getItemText.
 */
package com.zentezo.helppoor.widget.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a drop-down list: one spinner_item per entry, showing the text a subclass gives for it.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

	/**
	 * Told which row was picked, by its index in the list.
	 */
	public interface IOnItemSelectListener {
		void onItemClick(int pos);
	}

	private Context mContext;
	private List<T> mObjects = new ArrayList<T>();
	/**
	 * Not checked against the count, so a value outside 0..count-1 marks no row as selected.
	 */
	private int mSelectItem = 0;

	public AbstractSpinerAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Replaces the rows. selIndex is the row shown as selected.
	 */
	public void refreshData(List<T> objects, int selIndex) {
		mObjects.clear();
		if (objects != null) {
			mObjects.addAll(objects);
		}
		mSelectItem = selIndex;
		notifyDataSetChanged();
	}

	/**
	 * The text shown for one entry.
	 */
	protected abstract String getItemText(T item);

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int pos) {
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.text1);
		textView.setText(getItemText(getItem(pos)));
		// Set on every call because a recycled row may still carry the selected state of the row
		// it showed before.
		convertView.setSelected(pos == mSelectItem);
		return convertView;
	}
}
