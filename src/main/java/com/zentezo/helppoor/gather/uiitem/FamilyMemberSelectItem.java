/*
 * A dropdown row for choosing one family member from the entity's member list. Picking an entry in
 * the popup shows that member's name. It also passes the member to the callback with a flag saying
 * whether it is last in the list. A NextSelectItemEvent on the bus instead sends the callback the
 * member at the static SpinerPopWindow.currentPosition, with the same last-member flag. The
 * selection index therefore lives in shared static state rather than in this item.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.hpinterface.HPCallBack;
import com.zentezo.helppoor.entity.PoorFamilyMemberInfoEntity;
import com.zentezo.helppoor.event.NextSelectItemEvent;
import com.zentezo.helppoor.widget.spinner.AbstractSpinerAdapter;
import com.zentezo.helppoor.widget.spinner.SpinerPopWindow;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;

public class FamilyMemberSelectItem extends AbstractListItemData implements AbstractSpinerAdapter.IOnItemSelectListener{
	Activity mActivity;
	
	private SpinerPopWindow mSpinerPopWindow;
	private TextView tv_selectSpinner;
	private RelativeLayout spinner_rl;
	private PoorFamilyMemberInfoEntity mItem;
	private HPCallBack callback;
	public FamilyMemberSelectItem(Activity activity, PoorFamilyMemberInfoEntity item,final HPCallBack callback) {
		mActivity = activity;
		mItem = item;
		this.callback = callback;
		ManagedEventBus evbus = new ManagedEventBus(mActivity);
		// Unlike onItemClick, this handler does not check the callback for null. It also assumes
		// mItem and its data are non-null and contain currentPosition.
		evbus.subscribeEvent(this, NextSelectItemEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			@Override
			public void handleBusEvent(Object arg0, Object arg1) {
				if (arg1 != null) {
					NextSelectItemEvent isnext = (NextSelectItemEvent) arg1;
					if(isnext.isNextMerber){
						int pos = SpinerPopWindow.currentPosition;
						// Example: with 4 members, position 3 sends true and positions 0 to 2 send
						// false.
						if(pos != mItem.getData().size()-1){
							callback.callback(mItem.getData().get(pos),false);
						}else{
							callback.callback(mItem.getData().get(pos),true);
						}
						Log.d("gatherdebug","FamilyMemberSelectItem--->  pos: "+pos+"    mItem.size(): "+mItem.getData().size());
					}
				}
			}
		});
	}

	@Override
	public View getView(int position, ViewGroup viewGroup) {
		View v = mActivity.getLayoutInflater().inflate(R.layout.gather_photo_member_spinner, viewGroup ,false);
		// A new popup is created on each getView. It receives the data, and this item as its
		// listener, only when the member list is non-empty.
		mSpinerPopWindow = new SpinerPopWindow(mActivity);
		if(mItem != null && mItem.getData() != null && mItem.getData().size() != 0){
			mSpinerPopWindow.refreshData(mItem.getData(), 0);
			mSpinerPopWindow.setItemListener(this);
		}
		updateView(v,position,viewGroup);
		return v;
	}

	@Override
	public void updateView(View view, int position, ViewGroup viewGroup) {
		tv_selectSpinner = (TextView)view.findViewById(R.id.select_member_spinner);
		if(mItem != null && mItem.getData() != null && mItem.getData().size() != 0){
			// The name is set only when the list is non-empty. The data must still contain
			// currentPosition, or this throws.
			tv_selectSpinner.setText(mItem.getData().get(SpinerPopWindow.currentPosition).getMeneberName());
		}
		spinner_rl = (RelativeLayout)view.findViewById(R.id.spinner_rl);
		spinner_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With an empty or missing list, taps on the row have no effect.
				if(mItem != null && mItem.getData() != null && mItem.getData().size() != 0){
					showSpinWindow();
				}
			}
		});
	}
	
	private void showSpinWindow() {
		Log.e("", "showSpinWindow");
		// Matches the popup's width to the row, then shows it directly below the row.
		mSpinerPopWindow.setWidth(spinner_rl.getWidth());
		mSpinerPopWindow.showAsDropDown(spinner_rl);
	}

	@Override
	public void onItemClick(int pos) {
		setName(pos);
		if(callback != null ){
			boolean isLastMerber = false;
			// Same last-member rule as the event handler: the final index of the data list.
			if(pos == mItem.getData().size()-1){
				isLastMerber = true;
			}
			callback.callback(mItem.getData().get(pos),isLastMerber);
		}
	}
	
	private void setName(int pos){
		tv_selectSpinner.setText(mItem.getData().get(pos).getMeneberName());
	}
	
}
