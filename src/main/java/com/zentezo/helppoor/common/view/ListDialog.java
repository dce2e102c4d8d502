/*
 * Wraps a caller-supplied adapter in a titled list dialog whose two buttons only dismiss it. Views
 * are built and wired in the constructor, so the title and button setters work right after
 * construction. Item clicks go straight to the caller's listener, and the dialog does not close on
 * them by itself.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.helppoor.R;

public class ListDialog extends BaseDialog implements AdapterView.OnItemClickListener {
	private BaseAdapter mAdapter;
	private String mTitle;
	private ListView mListview;
	private TextView tvTitle;
	private AdapterView.OnItemClickListener mListener;
	private Button negativeBtn;
	private Button positiveBtn;
	private View lineunderview;

	public ListDialog(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener, String title) {
		super(context);
		this.mTitle = title;
		this.mListener = listener;
		this.mAdapter = adapter;
		initView();
	}

	/**
	 * Both buttons only dismiss; showNegativeBtn and showPositiveBtn set them visible.
	 */
	private void initView() {
		setContentView(R.layout.list_dialog);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(mTitle);
		negativeBtn = (Button) findViewById(R.id.dialog_btn_negative);
		positiveBtn = (Button) findViewById(R.id.dialog_btn_positive);
		mListview = (ListView) findViewById(R.id.datalist);
		mListview.setAdapter(mAdapter);
		lineunderview = findViewById(R.id.line_under_calllog);
		mListview.setOnItemClickListener(this);
		negativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	public ListView getListView() {
		return mListview;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a null listener, item clicks do nothing.
		if (mListener != null) {
			mListener.onItemClick(parent, view, position, id);
		}

	}

	/**
	 * The stored title is applied at once, because tvTitle is set during construction.
	 */
	public void setDialogTitle(String title) {
		mTitle = title;
		if (tvTitle != null) {
			tvTitle.setText(mTitle);
		}
	}

	public void setUnderLine() {
		lineunderview.setVisibility(View.VISIBLE);
	}

	/**
	 * Showing either button also reveals the divider line.
	 */
	public void showNegativeBtn() {
		negativeBtn.setVisibility(View.VISIBLE);
		setUnderLine();
	}

	public void showPositiveBtn() {
		positiveBtn.setVisibility(View.VISIBLE);
		setUnderLine();
	}
}
