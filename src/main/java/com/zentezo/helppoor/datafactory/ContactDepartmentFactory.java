/*
 * Shows the department contact list for one tab. readItems turns the server reply into a tagged
 * list: recently called contacts first, then all fetched department contacts, or a single
 * network-error item when both are empty. Recent contacts come from the local ContactListItemModel
 * table, filtered by recentlycalltype 1 and by call_time. Bus events drive the rest: search text
 * refilters the list, a clicked contact of this type moves to the top of the recent section and is
 * saved with the current time, and a group-SMS event of type 2 opens the SMS app for the fetched
 * mobile numbers.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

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

public class ContactDepartmentFactory extends AbstractJsonListDataFactory {

	private ManagedEventBus mManagedEventBus;
	private List<ContactListItemModel> lists;
	private List<ContactListItemModel> recentlists;
	private DbUtils dbUtils;
	/**
	 * Marker kept in recentlycalltype: 1 tags department contacts so they can share one table with
	 * the poor-household tab, which uses 0.
	 */
	private int departMent_Type = 1;

	public ContactDepartmentFactory(Activity activity, Collection collection) {
		super(activity, collection);
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// The lists stay null until onActivityCreate runs, and readItems and every handler read
		// them.
		initVar();
	}

	private void initVar() {
		lists = new ArrayList<ContactListItemModel>();
		recentlists = new ArrayList<ContactListItemModel>();
		dbUtils = DbUtils.create(mCallerActivity);
		setListData();
		initEventBus();
	}

	private void initEventBus() {
		mManagedEventBus = new ManagedEventBus(mCallerActivity);
		//搜索框事件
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
						if (model != null) {
							// Both tab factories receive every clicked model; the type stamped in
							// setItemDatas decides which one reacts.
							if (model.getRecentlycalltype() == departMent_Type) {
								// Dropping an equal entry before inserting at index 0 keeps the
								// contact listed once and puts the latest call first.
								if (recentlists.contains(model)) {
									recentlists.remove(model)	;
								}
								recentlists.add(0, model);
								setRecentItemDatas();
								// The list is redrawn before the time is stored; if saving fails,
								// the error is only logged and the contact still shows as recent
								// until the next load.
								try {
									long time = System.currentTimeMillis();
									model.setCall_time(time);
									model.setRecentlycalltype(departMent_Type);
									dbUtils.saveOrUpdate(model);
								} catch (DbException e) {
									e.printStackTrace();
								}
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
						AspLog.d("contactlog",	"ContactDepartmentFactory___currentTab:  " + currentTab);
						// ContactDetailFactory posts type 2 when tab index 2 is selected; type 1
						// belongs to the poor-household tab.
						if (currentTab==2) {
							sendmesageToAll();
						}
					}
				});
	}

	private void setListData() {
		try {
			// Creating the table first lets the query run even when no call has ever been stored.
			dbUtils.createTableIfNotExist(ContactListItemModel.class);
			Selector selector = Selector.from(ContactListItemModel.class)
					.where("recentlycalltype", "=", departMent_Type).orderBy("call_time", true);
			List<ContactListItemModel> list = dbUtils.findAll(selector);
			if (list != null && list.size() > 0) {
				for (ContactListItemModel contactListItemModel : list) {
					// 只保留三天内联系过的
					if (System.currentTimeMillis()- contactListItemModel.getCall_time() < 259200000L) {
						recentlists.add(contactListItemModel);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader jsonObjectReader)
			throws UniformErrorException, IOException, Exception {
		PhoneListEntity phoneListEntity = new PhoneListEntity();
		jsonObjectReader.readObject(phoneListEntity);
		// An empty or missing data array leaves the previous lists as they were, so a failed
		// refresh still shows the last fetched contacts.
		if (phoneListEntity != null && phoneListEntity.getData() != null && phoneListEntity.getData().size() >0) {
			lists = phoneListEntity.getData();
		}
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		setItemDatas(datalist);
		return datalist;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", URLConfig.generateRequestID());
			obj.put("tk", LoginUtil.getLoginInfo().getTk());
			// tag 2 asks for department contacts; url and curpageno are not used, so every call
			// sends the same body apart from requestId.
			obj.put("tag", 2);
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

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	/**
	 * Appends into the caller's list: a header plus the recent contacts, then a header plus the
	 * fetched contacts; each section appears only when it has entries.
	 */
	private void setItemDatas(List<AbstractListItemData> datalist) {
		if (recentlists.size() >0) {
			datalist.add(new ContactTypeTagItemData(mCallerActivity, "最近联系人"));
			for (ContactListItemModel contactListItemModel : recentlists) {
				datalist.add(new ContactListItemData(mCallerActivity, contactListItemModel));
			}
		}
		if (lists.size()>0) {
			datalist.add(new ContactTypeTagItemData(mCallerActivity, "部门联系人"));
			for (ContactListItemModel contactListItemModel : lists) {
				//设置当前数据类型
				contactListItemModel.setRecentlycalltype(departMent_Type);
				datalist.add(new ContactListItemData(mCallerActivity, contactListItemModel));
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
		List<AbstractListItemData> datalist2 =new ArrayList<AbstractListItemData>();
		// An empty key, as sent when the search box is cleared, rebuilds the full sectioned list.
		if (key.length() <=0) {
			setItemDatas(datalist2);
		} else {
			// Only fetched contacts are searched, by substring of the name and with no headers;
			// when nothing matches the list stays empty rather than showing the error item.
			for (ContactListItemModel model : lists) {
				if (model.getName().contains(key)) {
					datalist2.add(new ContactListItemData(mCallerActivity, model));
				}
			}
		}
		((ListBrowserActivity)mCallerActivity).addListView(datalist2, true);
		((ListBrowserActivity)mCallerActivity).notifyDataSetChanged();
	
	}

	private void setRecentItemDatas() {
		List<AbstractListItemData> datalist2 = new ArrayList<AbstractListItemData>();
		setItemDatas(datalist2);
		((ListBrowserActivity) mCallerActivity).addListView(datalist2, true);
		((ListBrowserActivity) mCallerActivity).notifyDataSetChanged();

	}

	private void sendmesageToAll() {
	    StringBuilder sb =new StringBuilder();
	    if(lists != null && lists.size() >0){
	    	for (ContactListItemModel contactListItemModel : lists) {
	    		// Only tels accepted by StringUtils.isMobileNumber are joined: two accepted
	    		// numbers a and b give "smsto:a;b;", trailing semicolon included, and with none
	    		// accepted no intent is started.
	    		if(StringUtils.isMobileNumber(contactListItemModel.getTel())){
	    			sb.append(contactListItemModel.getTel()+ ";");
				}
			}
	    }
	    if (sb.length() >0) {
	    	//发短信
	    	Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:"+sb));
	    	startActivity(intent);
		}
	}
}
