/*
 * Shows one village charger's name, job and phone number, with the number underlined and tappable
 * to open the dialer. getView inflates the layout and passes it to updateView, which binds the
 * three texts and attaches a new click listener on every bind.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.VillageChargerInfo;

import elmero.uiframe.item.AbstractListItemData;

public class VillageChargerItemData extends AbstractListItemData {

    private VillageChargerInfo mCharger;
    private Activity mActivity;

    public VillageChargerItemData(Activity activity, VillageChargerInfo charger) {
        mActivity = activity;
        mCharger = charger;
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.view_village_charger_item,
                parent, false);
        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        TextView name = (TextView) view.findViewById(R.id.tv_village_charger_name);
        TextView job = (TextView) view.findViewById(R.id.tv_village_charger_job);
        TextView telNum = (TextView) view.findViewById(R.id.tv_village_charger_phone_number);
        name.setText(mCharger.getName());
        job.setText(mCharger.getJob());
        telNum.setText(mCharger.getTelNumber());
        // 设置下滑线
        telNum.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 设置抗锯齿
        telNum.getPaint().setAntiAlias(true);
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call;
        // a null charger or empty number makes the tap do nothing.
        telNum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCharger != null && !TextUtils.isEmpty(mCharger.getTelNumber())) {
                    // Builds a tel: URI from the raw number, e.g. "12345" becomes "tel:12345".
                    Uri uri = Uri.parse("tel:" + mCharger.getTelNumber());
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    mActivity.startActivity(it);
                }
            }
        });
    }
}
