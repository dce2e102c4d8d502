/*
 * Header row of the fund investment detail list, showing the total amount with the yuan sign
 * appended; getView inflates the layout and updateView binds the text.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 资金投入详情列表ITEM  --- 标题
 * 
 */
public class VillageInputFundDetailItemData extends AbstractListItemData {

    private Activity mActivity;

    private String total;

    public VillageInputFundDetailItemData(Activity activity,String total) {
        mActivity = activity;
        this.total=total;
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View view = mActivity.getLayoutInflater().inflate(
                R.layout.village_input_fund_detail, parent, false);
        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int positon, ViewGroup parent) {
        TextView total_income=(TextView) view.findViewById(R.id.total_income);
        // Appends the unit to the raw total, e.g. "3000" is shown as "3000元"; a null total leaves
        // the layout's text.
        if (total!=null) {
            total_income.setText(total+"元");
        }
    }
}
