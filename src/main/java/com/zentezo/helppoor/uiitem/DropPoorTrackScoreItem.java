/*
 * A single chart row that draws a broken-line graph of poverty-exit scores. The constructor copies
 * at most the first 12 entries into an int score array and month labels for the X axis. The Y axis
 * is fixed at 0 to 100 in steps of 10. getView only builds a view for index 0 or below, and
 * updateView adds a new BrokenLineView into the brokenLineView_ly container.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.BrokenLineView;
import com.zentezo.helppoor.entity.TrajectoryScoreEntiry;

import java.util.List;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 脱贫轨迹
 * 
 */

public class DropPoorTrackScoreItem extends AbstractListItemData {
	private Activity mActivity;
	private List<TrajectoryScoreEntiry> scoreTrends;
	/**
	 * Y轴刻度集合
	 */
	private String mYlabel[] = { "0", "10", "20", "30", "40", "50", "60", "70",
			"80", "90", "100" };

	/**
	 * X轴标签
	 */
	private String mXlabel[];

	/**
	 * 脱贫轨迹分值
	 */
	private int scores[];

	/**
	 * 创建一个新的实例 DropPoorTrackScoreItem.
	 * 
	 */
	public DropPoorTrackScoreItem(Activity activity,
			List<TrajectoryScoreEntiry> scores2) {
		super();
		mActivity = activity;
		scoreTrends = scores2;
		// Caps the series at 12 points; a list of 20 keeps only its first 12 entries, in list
		// order.
		int len = 12;
		if (scoreTrends.size() <= 12) {
			len = scoreTrends.size();
		}
		scores = new int[len];
		mXlabel = new String[len];
		for (int i = 0; i < len; i++) {
			// The cast drops any fractional part, so 87.9 becomes 87.
			scores[i] = (int) scoreTrends.get(i).getScore();

			String month = scoreTrends.get(i).getMonth();
			// An 8-character month value keeps its first 6 characters; other lengths, and empty or
			// null values, are used unchanged.
			if (!TextUtils.isEmpty(month) && month.length() == 8) {
				month = month.substring(0, 6);
			}

			mXlabel[i] = month;
		}
	}

	@Override
	public View getView(int index, ViewGroup viewGroup) {
		View v = null;
		// Any index above 0 returns null, so only the first slot renders the chart.
		if (index > 0) {
			return v;
		} else {
			v = LayoutInflater.from(mActivity).inflate(
					R.layout.tab_droppoortrack_score_item, viewGroup, false);
			updateView(v, index, viewGroup);
			return v;
		}
	}

	@Override
	public void updateView(View v, int position, ViewGroup parent) {
		LinearLayout lineView = (LinearLayout) v
				.findViewById(R.id.brokenLineView_ly);
		// Each call adds another chart to the container rather than replacing an existing one.
		lineView.addView(new BrokenLineView(mActivity, mXlabel, mYlabel, "",
				scores));
	}

}
