/*
 * Content row of the fund investment detail list, showing a date and an amount. The amount arrives
 * as a string, is parsed to a double and formatted by CalculateUtil.changeTotenthousand before
 * display; getView inflates the layout and passes it to updateView for binding.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.utils.CalculateUtil;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 资金投入详情列表ITEM  --- 内容
 * 
 */
public class VillageInputDedailListItem extends AbstractListItemData {

    private Activity mActivity;

    private String date;
    private String fundNumber;

    public VillageInputDedailListItem(Activity activity,String date,String fundNumber) {
        mActivity = activity;
        this.date=date;
        this.fundNumber=fundNumber;
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View view = mActivity.getLayoutInflater().inflate(
                R.layout.village_input_fund_detail_two, parent, false);
        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        TextView tv_date=(TextView) view.findViewById(R.id.date);
        TextView tv_fundNumber = (TextView) view.findViewById(R.id.fundNumber);
        // A null date or amount leaves that view with the layout's text.
        if (date!=null) {
            tv_date.setText(date);
        }
        if (fundNumber!=null) {
            // fundNumber must be a numeric string such as "1500"; Double.valueOf throws
            // NumberFormatException for any other text.
            tv_fundNumber.setText(CalculateUtil.changeTotenthousand(Double.valueOf(fundNumber).doubleValue())); 
        }
    }
}
