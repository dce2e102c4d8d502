/*
 * Menu rows whose click runs the subclass's onMenuClick first and then an optional extra listener;
 * binding only installs the row click handler.
 */
package elmero.uiframe.item;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseMenuItemData extends AbstractListItemData implements View.OnClickListener {
    protected View.OnClickListener mOnClickListener;

    @Override
    public void updateView(View convertView, int position, ViewGroup parent) {
        convertView.setOnClickListener(this);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void onClick(View v) {
        onMenuClick(v);
        // The extra listener is optional and always runs after the menu action.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    protected abstract void onMenuClick(View v);
}
