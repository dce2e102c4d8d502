/*
 * Backs the personal-center screen by binding the calling Activity's title, user name, version
 * label and three clickable rows when it is constructed. Its list part is empty: readItems always
 * returns an empty list and getPageInfo returns null, so the visible content is the fixed layout.
 * Row clicks go through onClick to three actions. Exit opens a confirm dialog whose positive
 * button runs setLogoutState. Update runs a version check only when the network is available, and
 * otherwise offers a dialog that opens the network settings. Feedback launches the feedback
 * screen. setLogoutState deletes the newest stored login row, finishes the activities and ends the
 * process.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.http.DialogRequest;
import com.zentezo.helppoor.common.http.DialogResultCallback;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.login.vo.LoginInfo;
import com.zentezo.helppoor.updateversion.CheckVersionUpdate;
import com.zentezo.helppoor.utils.AppUtils;
import com.zentezo.helppoor.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;

import elmero.uiframe.baseactivity.TitleBarActivity;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.LaunchUtil;
import elmero.util.AspLog;

public class PersonCenterFactory extends AbstractMemListDataFactory implements
		View.OnClickListener {
	private Activity mActivity;
	private TextView mTitle;
	private TextView username;
	private RelativeLayout rl_exit, rl_update, rl_feedback;
	private HintsDialog exitdialog;
	/**
	 * Created in init; setLogoutState creates it again if it is still null.
	 */
	private DbUtils db = null;
	/**
	 * Message text for the network-settings dialog.
	 */
	private String hint = "请验证网络是否可用";

	/**
	 * init runs here, so the Activity's layout must already contain these views; otherwise
	 * findViewById returns null and the setOnClickListener calls throw.
	 */
	public PersonCenterFactory(Activity activity, Collection list) {
		super(activity, list);
		this.mActivity = activity;
		init();
	}

	private void init() {
		mTitle = (TextView) mActivity.findViewById(R.id.title);
		username = (TextView) mActivity.findViewById(R.id.username);
		rl_exit = (RelativeLayout) mActivity.findViewById(R.id.rl_exit);
		rl_update = (RelativeLayout) mActivity.findViewById(R.id.rl_update);
		rl_feedback = (RelativeLayout) mActivity.findViewById(R.id.rl_feedback);
		rl_exit.setOnClickListener(this);
		rl_update.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		// The database must exist before the login query below.
		db = DbUtils.create(mActivity);
		mTitle.setText("个人中心");
		try {
			// Takes the first LoginInfo row under this id ordering (the latest login). setLogoutState
			// deletes a row picked the same way.
			Selector selector = Selector.from(LoginInfo.class).orderBy(
					"id", true);
			List<LoginInfo> list = db.findAll(selector);
			if (list != null && !list.isEmpty()) {
				LoginInfo info = list.get(0);
				username.setText(info.getUsername());
			}
		} catch (DbException e) {
			// A query failure is only printed; execution still reaches the LoginUtil line below.
			e.printStackTrace();
		}
		// Runs after the database read, so the name that stays on screen is the one from
		// LoginUtil's current login info.
		username.setText(LoginUtil.getLoginInfo().getUsername());
		// 显示版本号
		TextView versionNameTv = (TextView) mActivity
				.findViewById(R.id.version_number);
		String version = AppUtils.getVersionName(mActivity);
		versionNameTv.setText(version);
	}

	@Override
	public List<AbstractListItemData> readItems() {
		List<AbstractListItemData> data = new ArrayList<AbstractListItemData>();
		return data;
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_exit:
			exit();
			break;
		case R.id.rl_update:
			// 网络链接检测
			if (NetworkUtils.isNetworkAvailable(mActivity)) {
				try {
					CheckVersionUpdate	checkUpdate = new CheckVersionUpdate(mActivity, true);
					checkUpdate.checkUpdate();
				} catch (Exception e) {
					Log.d("lixuan", "e: " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				showSettingNetworkHints();
			}
			break;
		case R.id.rl_feedback:
			switch2FeedBack();
			break;
		default:
			break;
		}
	}

	private void switch2FeedBack() {
		// Builds the launch intent from the route string and the feedback title resource, with no
		// extras.
		LaunchUtil baseLaunchUtil = new LaunchUtil(mCallerActivity);
		String className = "helpPoor://path_feedback";
		Intent intent = baseLaunchUtil.getLaunchIntent(mCallerActivity.getString(R.string.feedback),
				className, null, false);
		mCallerActivity.startActivity(intent);
	}

	/**
	 * 到移动网络设置页面设置网络
	 */
	private void showSettingNetworkHints() {
		// The positive button opens the system network settings and the negative button only
		// dismisses the dialog.
		final HintsDialog netdialog = new HintsDialog(mActivity, "网络状态提示", hint);
		netdialog.setpositive("设置网络");
		netdialog.setnegativeName("取消");
		netdialog.getTvHints();
		netdialog.setButton(new BaseDialog.ButtonListener() {

			@Override
			public void OnPositiveButtonClickListener(String data) {
				NetworkUtils.openNetSettingView(mActivity);
			}
		});
		netdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String data) {
				netdialog.dismiss();
			}
		});
		netdialog.show();
	}

	private void exit() {
		// Stored in a field so the negative listener can dismiss this same dialog.
		exitdialog = new HintsDialog(mActivity, "退出提示", "是否退出当前账号");
		exitdialog.setButton(new BaseDialog.ButtonListener() {

			@Override
			public void OnPositiveButtonClickListener(String data) {
				// Confirming logs out locally at once, with no server call.
				setLogoutState();
			}
		});
		exitdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String data) {
				exitdialog.dismiss();
			}
		});
		exitdialog.show();
	}

	private void exitRequest() {
		DialogRequest.getIntance().deliveryResultGet(mActivity, "http://203.0.113.10:83/api/logout",
				new DialogResultCallback(mActivity) {

					@Override
					public String getTitle() {
						return "正在退出...;";
					}
					
					
					@Override
					public void onResponse(String url, HttpResponse httpResponse, String response,
							String rawData) {
						Log.d("lixuan", "doParse");
						if (response != null && response.equals("true")) {
							exitdialog.dismiss();
							setLogoutState();
						}else{
							setLogoutState();
							exitdialog.dismiss();
						}
					}

					@Override
					public void onResponse(Object object, String url, boolean isSuccess,
							String exception) {
						Log.d("lixuan", "JsonObjectReader");
					}
				});
	}

	/**
	 * 退出当前账号并结束程序
	 */
	protected void setLogoutState() {
		// Allows logout even if init never created the database.
		if (db == null) {
			db = DbUtils.create(mActivity);
		}
		try {
			// Same selection as in init, so the row deleted is the one init read first.
			Selector selector = Selector.from(LoginInfo.class).orderBy(
					"id", true);
			List<LoginInfo> list = db.findAll(selector);
			if (list != null && !list.isEmpty()) {
				LoginInfo info = list.get(0);
				db.delete(info);
				Log.d("lixuan", "db.delete");
			}
		} catch (DbException e) {
			AspLog.e(TAG, "Delete LoginResult to DB fail");
			e.printStackTrace();
		}
		// Finishes the open activities and then exits the process, so control does not return to
		// the dialog.
		TitleBarActivity.finishAll();
		System.exit(0);
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);

	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
	}

}
