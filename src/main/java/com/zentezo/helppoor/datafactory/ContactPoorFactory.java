/*
 * Shows the poor-household contact list for one tab. readItems fetches contacts with request tag 1
 * and lists recently called ones, loaded from the local ContactListItemModel table where
 * recentlycalltype is 0 and call_time is within three days, above all fetched contacts, or shows
 * one network-error item when both are empty. Bus events then refilter the list on search text,
 * move a clicked contact of type 0 to the top of the recent section and save it with the current
 * time, and open the SMS app for all fetched mobile numbers on a group-SMS event of type 1.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.entity.ContactListItemModel;
import com.zentezo.helppoor.entity.PhoneListEntity;
import com.zentezo.helppoor.event.SearchContactEvent;
import com.zentezo.helppoor.event.SendMessageToAllEvent;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.ContactListItemData;
import com.zentezo.helppoor.uiitem.ContactTypeTagItemData;
import com.zentezo.helppoor.uiitem.NetworkErrorItemData;
import com.zentezo.helppoor.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.util.AspLog;

public class ContactPoorFactory extends AbstractJsonListDataFactory {

	private ManagedEventBus mManagedEventBus;
	private List<ContactListItemModel> lists;
	private List<ContactListItemModel> recentlists;
	private DbUtils dbUtils;
	/**
	 * Marker 0 in recentlycalltype separates these contacts from department ones, which use 1, in
	 * the shared table.
	 */
	private int mode_type = 0;

	public ContactPoorFactory(Activity activity, Collection collection) {
		super(activity, collection);
		// Setup runs in the constructor, so the lists, database and subscriptions exist as soon as
		// the factory is built.
		initVar();
	}

	private void initVar() {
		lists = new ArrayList<ContactListItemModel>();
		recentlists = new ArrayList<ContactListItemModel>();
		dbUtils = DbUtils.create(mCallerActivity);
		setListData();
		initEventBus();
	}

	private void setListData() {
		try {
			dbUtils.createTableIfNotExist(ContactListItemModel.class);
			Selector selector = Selector.from(ContactListItemModel.class)
					.where("recentlycalltype", "=", mode_type)
					.orderBy("call_time", true);
			List<ContactListItemModel> list = dbUtils.findAll(selector);
			if (list != null && list.size() > 0) {
				for (ContactListItemModel contactListItemModel : list) {
					// 只保留三天内联系过的
					if (System.currentTimeMillis()
							- contactListItemModel.getCall_time() < 259200000L) {
						recentlists.add(contactListItemModel);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initEventBus() {
		mManagedEventBus = new ManagedEventBus(mCallerActivity);
		// 搜索框事件
		mManagedEventBus.subscribeEvent(this, SearchContactEvent.class,
				EventThread.MAIN_THREAD, new ObserverCallback() {

					public void handleBusEvent(Object arg0, Object arg1) {
						SearchContactEvent event = (SearchContactEvent) arg1;
						searchResult(event.key);
					}
				});
		// 列表点击通知事件，更新数据库
		mManagedEventBus.subscribeEvent(this, ContactListItemModel.class,
				EventThread.MAIN_THREAD, new ObserverCallback() {

					@Override
					public void handleBusEvent(Object arg0, Object arg1) {
						ContactListItemModel model = (ContactListItemModel) arg1;
						// Every clicked model reaches both factories; only those stamped with type
						// 0 in setItemDatas are handled here.
						if (model.getRecentlycalltype() == mode_type) {
							// Removing an equal entry first, then inserting at index 0, keeps one
							// copy with the newest call at the top.
							if (recentlists.contains(model)) {
								recentlists.remove(model);
							}
							recentlists.add(0, model);
							setRecentItemDatas();
							// The screen is refreshed before the database write, and a DbException
							// is only logged, so the in-memory order can differ from what is
							// stored.
							try {
								long time = System.currentTimeMillis();
								model.setCall_time(time);
								model.setRecentlycalltype(mode_type);
								dbUtils.saveOrUpdate(model);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				});
		//点击发短信事件，可以给当前哪个分组发短信
		mManagedEventBus.subscribeEvent(this, SendMessageToAllEvent.class,
				EventThread.MAIN_THREAD, new ObserverCallback() {
					
					@Override
					public void handleBusEvent(Object arg0, Object arg1) {
						SendMessageToAllEvent event = (SendMessageToAllEvent) arg1;
						int currentTab = event.type;	
						AspLog.d("contactlog",	"ContactPoorFactory___currentTab:  " + currentTab);
						// Type 1 comes from tab index 1 in ContactDetailFactory; type 2 is left to
						// the department tab.
						if (currentTab==1) {
							sendmesageToAll();
						}
					}
				});
	}

	@Override
	public List<AbstractListItemData> readItems(
			JsonObjectReader jsonObjectReader) throws UniformErrorException,
			IOException, Exception {
		PhoneListEntity phoneListEntity = new PhoneListEntity();
		jsonObjectReader.readObject(phoneListEntity);
		if (phoneListEntity != null && phoneListEntity.getData() != null
				&& phoneListEntity.getData().size() > 0) {
			lists = phoneListEntity.getData();
		}
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		setItemDatas(datalist);
		return datalist;

	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", URLConfig.generateRequestID());
			obj.put("tk", LoginUtil.getLoginInfo().getTk());
			// tag 1 selects poor-household contacts; the url and page number arguments play no
			// part in the body.
			obj.put("tag", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Adds a header and the recent contacts, then a header and the fetched contacts; if neither
	 * list has entries the only item added is the network-error item.
	 */
	private void setItemDatas(List<AbstractListItemData> datalist) {
		if (recentlists.size() > 0) {
			datalist.add(new ContactTypeTagItemData(mCallerActivity,
					"最近联系人"));
			for (ContactListItemModel contactListItemModel : recentlists) {
				datalist.add(new ContactListItemData(mCallerActivity,
						contactListItemModel));
			}
		}
		if (lists.size() > 0) {
			datalist.add(new ContactTypeTagItemData(mCallerActivity,
					"贫困户联系人"));
			for (ContactListItemModel contactListItemModel : lists) {
				// 设置当前数据类型
				contactListItemModel.setRecentlycalltype(mode_type);
				datalist.add(new ContactListItemData(mCallerActivity,
						contactListItemModel));
			}

		}
		
		// 如果都没有则添加网络异常的blankdata
		if (datalist.size() == 0) {
			NetworkErrorItemData errorItemData = new NetworkErrorItemData(
					mCallerActivity);
			datalist.add(errorItemData);
		}
	}

	private void searchResult(String key) {
		List<AbstractListItemData> datalist2 = new ArrayList<AbstractListItemData>();
		// An empty key restores the full sectioned list, for example after clearSearch on pause.
		if (key.length() <= 0) {
			setItemDatas(datalist2);
		} else {
			// The filter covers only fetched contacts and matches any substring of the name; the
			// result has no headers and may be empty.
			for (ContactListItemModel model : lists) {
				if (model.getName().contains(key)) {
					datalist2.add(new ContactListItemData(mCallerActivity,
							model));
				}
			}
		}
		((ListBrowserActivity) mCallerActivity).addListView(datalist2, true);
		((ListBrowserActivity) mCallerActivity).notifyDataSetChanged();

	}

	/**
	 * Rebuilds the full list after a click changes the recent section.
	 */
	private void setRecentItemDatas() {
		List<AbstractListItemData> datalist2 = new ArrayList<AbstractListItemData>();
		setItemDatas(datalist2);
		((ListBrowserActivity) mCallerActivity).addListView(datalist2, true);
		((ListBrowserActivity) mCallerActivity).notifyDataSetChanged();

	}

	private void sendmesageToAll() {
		StringBuilder sb = new StringBuilder();
		if (lists != null && lists.size() > 0) {
			for (ContactListItemModel contactListItemModel : lists) {
				// Each number accepted by StringUtils.isMobileNumber is followed by ';', so
				// numbers a and b become "smsto:a;b;".
				if (StringUtils.isMobileNumber(contactListItemModel.getTel())) {
					sb.append(contactListItemModel.getTel() + ";");
				}
			}
		}
		// When no number is accepted no SMS screen opens.
		if (sb.length() > 0) {
			// 发短信
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + sb));
			startActivity(intent);
		}
	}
}
