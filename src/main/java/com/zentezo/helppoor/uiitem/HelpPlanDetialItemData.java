/*
 * Detail card for one help plan. getView inflates the layout, and updateView binds the five
 * TextViews. initVar then copies cadre, charger, make-up date, title and content from the entity
 * into them.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HelpPlanDetailEntity;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 帮扶计划详情
 */
public class HelpPlanDetialItemData extends AbstractListItemData {

	private Activity mActivity;
	private HelpPlanDetailEntity items;
	private TextView tvCadre, tvCharger, tvTitle, tvContent, tvDate;

	public HelpPlanDetialItemData(Activity activity, HelpPlanDetailEntity item) {
		this.mActivity = activity;
		items = item;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_help_plan_detail, parent, false);
		updateView(view, position, parent);
		// initVar must follow updateView, since it writes to the TextViews that updateView looks
		// up.
		initVar();
		return view;
	}

	private void initVar() {
		// With a null entity, every field keeps the text the layout defines.
		if (items != null) {
			tvCadre.setText(items.getCadre());
			tvCharger.setText(items.getCharger());
			tvDate.setText(items.getMakeupDate());
			tvTitle.setText(items.getTitle());
			tvContent.setText(items.getContent());
		}
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		tvCadre = (TextView) view.findViewById(R.id.tv_help_plan_cadre_sign);
		tvCharger = (TextView) view.findViewById(R.id.tv_help_plan_charger_sign);
		tvContent = (TextView) view.findViewById(R.id.tv_help_plan_detail_content);
		tvTitle = (TextView) view.findViewById(R.id.tv_help_plan_detail_title);
		tvDate = (TextView) view.findViewById(R.id.tv_help_plan_makeup_date);
	}

}
