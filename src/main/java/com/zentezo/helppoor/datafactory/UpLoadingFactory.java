/*
 * Shows a post-upload screen with two messages and a countdown, then opens the poor list page,
 * finishes the activity and posts a FinishFactoryEvent. readItems returns an empty list, so the
 * work happens in onActivityCreate: it creates the handler and a five-thread pool, fills the text
 * views, then starts the timer task. The background task schedules the first tick and sleeps three
 * seconds before launching. Meanwhile the handler counts recLen down from 3, showing "2" and then
 * "1".
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.VillageListItemEntity;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.login.LoginUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.LaunchUtil;

public class UpLoadingFactory extends AbstractMemListDataFactory {
	
	private ExecutorService mExecutor;
	
	/**
	 * Countdown start value, shared by the handler ticks; with 3 the label shows two ticks before
	 * the launch.
	 */
	private int recLen = 3;
	
	private MyHandler mHandler;
	
	private TextView mTvSecond;
	private Activity mActivity;

	public UpLoadingFactory(Activity caller, Collection lastDataCache) {
		super(caller, lastDataCache);
		mActivity = caller;
	}


	@Override
	public List<AbstractListItemData> readItems() {
		List<AbstractListItemData> data = new ArrayList<AbstractListItemData>();
		return data;
	}
	
	private VillageListItemEntity.VillageItems mItem;
	//上传界面的文本框
	private TextView mtext1;
	private TextView mtext2;
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// Created here, so the handler binds to the thread running onActivityCreate and its
		// messages can update mTvSecond; it must exist before autoTurning uses it.
		mHandler = new MyHandler();
		mExecutor = Executors.newFixedThreadPool(5);
		// initView must precede autoTurning, because the first tick writes to mTvSecond after one
		// second.
		initView();
		autoTurning();
	}
	
	private void initView(){
		mtext1 = (TextView) mCallerActivity.findViewById(R.id.upload_text1);
		mtext2 = (TextView) mCallerActivity.findViewById(R.id.upload_text2);
		mTvSecond = (TextView) mCallerActivity.findViewById(R.id.tv_second);
		Serializable obj =  mCallerActivity.getIntent().getSerializableExtra(
				"key_intent_uploadview_text1");
		Serializable obj2 =  mCallerActivity.getIntent().getSerializableExtra(
				"key_intent_uploadview_text2");
		// Each extra is applied only when present; a non-String extra would throw
		// ClassCastException on the cast.
		if(obj != null){
			mtext1.setText((String)obj);
		}if(obj2 != null){
			mtext2.setText((String)obj2);
		}
	}
	
	private void autoTurning(){
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// 开启定时器
				try {
					Message message = mHandler.obtainMessage(1);
					mHandler.sendMessageDelayed(message, 1000);
					// The three-second sleep spans both ticks, at one and two seconds, so the
					// countdown finishes before the next page opens.
					Thread.sleep(3000);
				
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LaunchUtil launch = new LaunchUtil(mActivity);
				Intent intent = launch.getLaunchIntent(LoginUtil.getLoginInfo().getCountry_name(), "helpPoor://poor_list", null, false);
				mCallerActivity.startActivity(intent);
				mCallerActivity.finish();
				FinishFactoryEvent event = new FinishFactoryEvent();
				event.isFinish=true;
				// VillageBasicInfoFactory subscribes to this event type on the main thread, so
				// posting it lets that page react to the finished upload.
				ManagedEventBus.postEvent(event);
			}
		});
	}
	
	class MyHandler extends Handler {
		public MyHandler() {
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				recLen--;
				mTvSecond.setText(recLen+"");
				// Trace: tick 1 makes recLen 2 and reschedules; tick 2 makes it 1, and since 1 > 1
				// is false, no further message is sent.
				if(recLen>1){
					Message message = mHandler.obtainMessage(1);
					mHandler.sendMessageDelayed(message, 1000);      // send message
				}
				break;

			default:
				break;
			};
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows only the first back press so the countdown can't be left early; repeated key
		// events fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

}
