/*
 * A popup listing family members, where each row shows the member name of a
 * PoorFamilyMemberInfoEntity.Data. It starts empty: rows appear only after refreshData, which also
 * sets the highlighted row. A click closes the window, stores the index in the static
 * currentPosition and then tells the IOnItemSelectListener. refreshData never reads
 * currentPosition, so a caller that wants the last pick highlighted must pass it as selIndex.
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
import com.zentezo.helppoor.entity.PoorFamilyMemberInfoEntity;

import java.util.List;

/**
 * Drop-down list of family members by name. A pick closes the window, is kept in currentPosition
 * and is reported to the item listener.
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

	/**
	 * The member picked last. Static, so it is shared by every window until someone resets it.
	 */
	public static int currentPosition = 0;

	private AbstractSpinerAdapter<PoorFamilyMemberInfoEntity.Data> mAdapter;
	private AbstractSpinerAdapter.IOnItemSelectListener mItemSelectListener;

	public SpinerPopWindow(Activity activity) {
		super(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a background, so a tap outside or Back closes the window.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		ListView listView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new AbstractSpinerAdapter<PoorFamilyMemberInfoEntity.Data>(activity) {
			@Override
			protected String getItemText(PoorFamilyMemberInfoEntity.Data item) {
				return item.getMeneberName();
			}
		};
		// No data is loaded here, so the list stays empty until refreshData is called.
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
		mItemSelectListener = listener;
	}

	/**
	 * Replaces the members shown; selIndex is only highlighted, currentPosition is left as it is.
	 */
	public void refreshData(List<PoorFamilyMemberInfoEntity.Data> list, int selIndex) {
		mAdapter.refreshData(list, selIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The window is dismissed before the listener runs, so a listener that shows the window
		// again is not undone by this call.
		dismiss();
		// Stored before the callback so the listener already sees the new index. The adapter's
		// highlight does not move until the next refreshData.
		currentPosition = pos;
		if (mItemSelectListener != null) {
			mItemSelectListener.onItemClick(pos);
		}
	}
}
