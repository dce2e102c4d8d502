/*
 * Drives the home screen list. It posts a JSON request for a fixed number of news items, then
 * turns the reply into a carousel, a navigation row and per-category news blocks. The constructor
 * looks up and configures the title, settings icon and list views immediately, so the activity
 * layout must already be inflated when the factory is built. A stored preference flag decides
 * whether the announcement dialog opens, and the dialog's checkbox writes that same flag. Clicks
 * on the settings icon go through onClick to the personal-center page.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.entity.MemberPicItems;
import com.zentezo.helppoor.entity.NewsItemListEntity;
import com.zentezo.helppoor.entity.NewsItemResponseEntity;
import com.zentezo.helppoor.entity.NewsItems;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.MainPageButtonItemData;
import com.zentezo.helppoor.uiitem.MainPageDividerItemData;
import com.zentezo.helppoor.uiitem.MainPageNavItemData;
import com.zentezo.helppoor.uiitem.MainPageNewsItemData;
import com.zentezo.helppoor.uiitem.MainPageNewsTagItemData;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.PicScrollPlayWithTitleItemData;
import com.zentezo.helppoor.utils.SPUtils;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.LaunchUtil;

/**
 * 首页DataFactory：轮播图、导航、新闻列表
 */
public class MainPageFactory extends AbstractJsonListDataFactory implements android.view.View.OnClickListener {
	// 获取newsList的时候的数据条数，每次请求
	private static int newsShowCount = 5;
	private Activity mActivity;

	private IViewDrawableLoader mImgLoader;
	private ListView listView;
	private ImageView ivSetting;
	private TextView tvTitle;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
	}

	public MainPageFactory(Activity activity, Collection data) {
		super(activity, data);
		mActivity = activity;
		initView();
		initVar();
	}

	private void initVar() {
		listView.setVerticalScrollBarEnabled(false);
		tvTitle.setText(R.string.main_page_title);
		ivSetting.setVisibility(View.VISIBLE);
		ivSetting.setImageResource(R.drawable.head_setting);
		ivSetting.setOnClickListener(this);
		// The announcement shows unless the stored flag is true. A missing flag reads as false, so
		// the first launch shows it.
		if (!(boolean) SPUtils.get(mActivity, "key_is_on_more_show_notice", false)) {
			announcement();
		}
	}

	private void initView() {
		listView = (ListView) mActivity.findViewById(android.R.id.list);
		ivSetting = (ImageView) mActivity.findViewById(R.id.setting_icon);
		tvTitle = (TextView) mActivity.findViewById(R.id.title);
		mImgLoader = new ViewDrawableLoader(mActivity);
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader) {
		NewsItemResponseEntity response = new NewsItemResponseEntity();
		try {
			reader.readObject(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<AbstractListItemData> dataList = new ArrayList<AbstractListItemData>();
		List<NewsItemListEntity> itemList = response.getData();

		// Only a result of 1 with at least one category builds the full page; anything else yields
		// a single placeholder row.
		if (response.getResult() == 1 && itemList != null && itemList.size() > 0) {

			// The first category is reserved for the carousel and is never shown as a news block,
			// which is why the loop below starts at index 1.
			ArrayList<MemberPicItems> list = getPicScrollPlayData(response.getData().get(0));
			dataList.add(new PicScrollPlayWithTitleItemData(mActivity, null, mImgLoader, list));
			dataList.add(new MainPageNavItemData(mActivity));

			dataList.add(new MainPageDividerItemData(mActivity));

			for (int i = 1; i < itemList.size(); i++) {
				NewsItemListEntity entity = itemList.get(i);
				dataList.add(new MainPageNewsTagItemData(mActivity, entity.getCategory()));
				for (NewsItems item : entity.getList()) {
					dataList.add(new MainPageNewsItemData(mActivity, item));
				}
				// Dividers go between news blocks but not after the last one. Example with three
				// categories: carousel, nav, divider, block 1, divider, block 2, then the button
				// row.
				if (i != itemList.size() - 1) {
					dataList.add(new MainPageDividerItemData(mActivity));
				}
			}
			dataList.add(new MainPageButtonItemData(mActivity));
		} else {
			dataList.add(new NothingItemData(mActivity));

		}

		return dataList;
	}

	/**
	 * Maps each news item of a category, in order, to a carousel picture: the link URL, the
	 * picture path, and the title as the caption.
	 */
	private ArrayList<MemberPicItems> getPicScrollPlayData(NewsItemListEntity entity) {
		List<NewsItems> newItems = entity.getList();
		ArrayList<MemberPicItems> list = new ArrayList<MemberPicItems>();
		for (NewsItems i : newItems) {
			MemberPicItems item = new MemberPicItems();
			item.setUrl(i.getUrl());
			item.setPath(i.getPic());
			item.setPictureDescribe(i.getTitle());
			list.add(item);
		}
		return list;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject jo = new JSONObject();
		// Requires a logged-in session, because the login info is dereferenced for the token.
		String token = LoginUtil.getLoginInfo().getTk();
		try {

			jo.put("requestId", URLConfig.generateRequestID());
			jo.put("tk", token);
			jo.put("count", String.valueOf(newsShowCount));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		StringEntity entity = null;

		try {
			entity = new StringEntity(jo.toString(), HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The body is sent as UTF-8 JSON with an explicit content type.
		entity.setContentEncoding(HTTP.UTF_8);
		entity.setContentType("application/json");
		return entity;
	}

	@Override
	public void onClick(View v) {
		// Only the settings icon is handled; any other id falls through to default and does
		// nothing.
		switch (v.getId()) {
		// 头部页面

		case R.id.setting_icon:
			switch2PersonCenter();
			break;

		default:
			break;
		}
	}

	private void switch2PersonCenter() {
		LaunchUtil launch = new LaunchUtil(mActivity);
		Intent personCenterIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_person_center),
				"helpPoor://person_center", null, false);
		// Starts the person-center path through the factory's own startActivity rather than the
		// activity's.
		this.startActivity(personCenterIntent);
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	// 显示公告
	private void announcement() {

		HintsDialog hintdialog;

		hintdialog = new HintsDialog(
				mCallerActivity,
				"最新公告",
				" 针对最近地市扶贫工作人员的使用反馈，对客户端功能做出如下调整说明：\n        1. 调整所有地理位置采集功能，已采集的贫困户地理位置数据，如有偏差错误，仅可允许调整修改1次。请通过“编辑按钮→采集地理位置\"重新采集数据覆盖修改。\n         2.客户端与建档立卡系统是互通关系，客户端辅助建档立卡系统进行图像资料搜集，如在建档立卡系统中存在的图像数据，无需再次采集。   ");
		hintdialog.setStyle(4);
		hintdialog.setCheckBoxText("我知道了,不再提示");
		hintdialog.getTvHints().setGravity(Gravity.LEFT);
		hintdialog.getCheckBox().setChecked(false);
		// The flag is reset to false each time the dialog opens, so it keeps appearing unless the
		// box is ticked during this showing.
		SPUtils.put(mActivity, "key_is_on_more_show_notice", false);

		hintdialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isStopNotice) {
				// Stores the checkbox state directly: ticking suppresses the dialog on the next
				// check, and unticking re-enables it.
				SPUtils.put(mActivity, "key_is_on_more_show_notice", isStopNotice);
			}
		});

		hintdialog.setpositive("关闭");
		hintdialog.setButton(new BaseDialog.ButtonListener() {

			@Override
			public void OnPositiveButtonClickListener(String data) {
				// Closing only dismisses the dialog; the flag already holds whatever the checkbox
				// last reported.
				if (hintdialog != null) {
					hintdialog.dismiss();
				}

			}
		});
		hintdialog.show();
	}

}
