/*
 * Shows a contact's name and number in a dialog with two actions, a call row and a message row.
 * The constructor inflates the layout and then binds clicks and text, so the item must be non-null
 * when the dialog is built. Tapping the call row closes the dialog, hands the number to PhoneUtils
 * and posts the item on the event bus. Tapping the message row opens an SMS composer.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.ContactListItemModel;
import com.zentezo.helppoor.utils.PhoneUtils;
import com.zentezo.helppoor.utils.StringUtils;

import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.util.ToastUtil;

public class PeekContactDialog extends BaseDialog implements View.OnClickListener {

	private Context mContext;

	private TextView mName;
	private TextView mPhoneNum;

	private RelativeLayout mPhoneLayout;
	private RelativeLayout mMessageLayout;
	
	private ContactListItemModel mItem;

	public PeekContactDialog(Context context, ContactListItemModel item) {
		super(context);
		mContext = context;
		mItem = item;
		// initView must run first because initVar writes into the views that initView looks up.
		initView();
		initVar();
	}

	private void initView() {
		setContentView(R.layout.contact_peek_dialog);
		mName = (TextView) findViewById(R.id.contact_name);
		mPhoneNum = (TextView) findViewById(R.id.tv_phone_num);
		mPhoneLayout = (RelativeLayout) findViewById(R.id.rl_phone);
		mMessageLayout = (RelativeLayout) findViewById(R.id.rl_message);
	}

	private void initVar() {
		mPhoneLayout.setOnClickListener(this);
		mMessageLayout.setOnClickListener(this);
		mName.setText(mItem.getName());
		mPhoneNum.setText(mItem.getTel());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_phone:
			dismiss();
			PhoneUtils.callToKeyboard(mContext, mItem.getTel());
			// The whole contact model is the event payload, so bus subscribers for that type learn
			// which contact was dialed.
			ManagedEventBus.postEvent(mItem);
			break;
		case R.id.rl_message:
			doSendSMSTo(mItem.getTel() , "");
			break;
		default:
			break;
		}
	}

	public void doSendSMSTo(String phoneNumber, String message) {
		// Only numbers that pass the mobile check build a smsto: intent. Any other number gets a
		// toast and no activity is started.
		if (StringUtils.isMobileNumber(phoneNumber)) {
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + phoneNumber));
			mContext.startActivity(smsIntent);
		} else {
			// 非手机号码
			ToastUtil.showToast(mContext, "非手机号码");
		}

	}
}
