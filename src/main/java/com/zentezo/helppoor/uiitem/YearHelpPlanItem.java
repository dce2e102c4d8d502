/*
 * Shows a single help plan string in a list row and renders it as HTML. getView inflates the
 * layout and calls updateView to bind the text.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class YearHelpPlanItem extends AbstractListItemData {
    private Activity mActivity;
    private String plan;

    public YearHelpPlanItem(Activity activity, String plan) {
        this.mActivity = activity;
        this.plan = plan;
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mActivity).inflate(R.layout.poorfamilyhelpplan, parent, false);
        updateView(v, position, parent);
        return v;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        TextView content = (TextView) view.findViewById(R.id.content);
        // A null or empty plan leaves the content view unchanged; otherwise Html.fromHtml turns
        // markup such as <b> into styled text instead of showing the tags literally.
        if (!TextUtils.isEmpty(plan)) {
            content.setText(Html.fromHtml(plan));
        }
    }

}
