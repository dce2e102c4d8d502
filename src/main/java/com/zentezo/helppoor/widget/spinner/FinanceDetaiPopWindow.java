/*
 * A popup holding a ListView of year strings, built from spiner_window_layout. The constructor
 * sets up an AbstractSpinerAdapter that shows each string unchanged and loads the years with row 0
 * highlighted. It also routes row clicks to onItemClick, which passes the index on to the
 * FinanceItemSelectListener when one is set. Picking a row never closes the window from here.
 */
package com.zentezo.helppoor.widget.spinner;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentezo.helppoor.R;

import java.util.List;

/**
 * Drop-down list of the years of the fund detail. A pick is only reported: the listener closes
 * the window itself.
 */
public class FinanceDetaiPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

	/**
	 * Told which year was picked, by its index in the list.
	 */
	public interface FinanceItemSelectListener {
		void onItemClick(int pos);
	}

	/**
	 * Anonymous subclass whose getItemText returns the year string unchanged.
	 */
	private AbstractSpinerAdapter<String> mAdapter;
	/**
	 * Null until setFinanceItemSelectListener runs, and clicks made before then are dropped.
	 */
	private FinanceItemSelectListener mListener;

	public FinanceDetaiPopWindow(Activity activity, List<String> years) {
		super(activity);
		// Inflated with no parent, because the popup's content view has none.
		View view = activity.getLayoutInflater().inflate(R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a background, so a tap outside or Back closes the window.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		ListView listView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new AbstractSpinerAdapter<String>(activity) {
			@Override
			protected String getItemText(String item) {
				return item;
			}
		};
		mAdapter.refreshData(years, 0);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	public void setFinanceItemSelectListener(FinanceItemSelectListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the years shown, with the first one highlighted.
	 */
	public void refreshData(List<String> years) {
		mAdapter.refreshData(years, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (mListener != null) {
			// pos indexes the list last given to the constructor or refreshData, e.g. 2 for the
			// third year.
			mListener.onItemClick(pos);
		}
	}
}
