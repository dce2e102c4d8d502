/*
 * Builds the four bottom tabs of the main screen and routes app-wide navigation events into them.
 * The tab order (home, contact, task, data) fixes positions 0 to 3, which createIndicatorView uses
 * to pick icons and switchTab uses to select tabs. On creation it grabs the tab host, subscribes
 * to NavEvent on the main thread, and starts a timer that periodically sends a village-info
 * request through a Handler. The timer is cancelled when the activity is destroyed. The activity
 * is also kept in a static field so other code can reach it through getTabBrowserActivity.
 */
package com.zentezo.helppoor.datafactory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.http.HttpCaller;
import com.zentezo.helppoor.event.NavEvent;
import com.zentezo.helppoor.event.WorkMapEvent;
import com.zentezo.helppoor.login.LoginUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.datafactory.PrimaryTabCreateFactory;
import elmero.uiframe.datafactory.TabCreateSpec;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.LaunchUtil;

/**
 * 主界面底部Tab的data factory
 * 
 */
public class MainTabFactory extends PrimaryTabCreateFactory {
	private TabHost tabHost;

	/**
	 * There is one timer per factory. Once cancel() runs it cannot schedule again, so startTimer
	 * only works before onActivityDestroy.
	 */
	private final Timer timer = new Timer();
	private TimerTask timerTask;

	private ManagedEventBus mManagedEventBus;

	/**
	 * Because the field is static, it holds the activity of the most recently constructed factory
	 * until another one replaces it.
	 */
	private static TabBrowserActivity tabBrowserActivity;

	protected MainTabFactory(TabBrowserActivity activity) {
		super(activity);
		tabBrowserActivity = activity;
	}

	@Override
	protected TabCreateSpec[] createTabCreateSpec() {

		LaunchUtil launch = new LaunchUtil(mCallerActivity);
		Intent mainPageIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_main_page),
				"helpPoor://path_main_page", null, false);
		Intent contactIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_contact),
				"helpPoor://contact_detail", null, false);
		Intent workTask = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_task),
				"helpPoor://work_tast", null, false);

		Intent dataReportIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_data),
				"helpPoor://path_data_report", null, false);

		// The array order sets the tab positions: 0 home, 1 contact, 2 task, 3 data. It must stay
		// in step with the cases in createIndicatorView and switchTab.
		return new TabCreateSpec[] {

				new TabCreateSpec(mCallerActivity.getString(R.string.tab_main_page), -1, mainPageIntent),

				new TabCreateSpec(mCallerActivity.getString(R.string.tab_contact), -1, contactIntent),

				new TabCreateSpec(mCallerActivity.getString(R.string.tab_task), -1, workTask),

				new TabCreateSpec(mCallerActivity.getString(R.string.tab_data), -1, dataReportIntent),

				};
	}

	@Override
	protected View createIndicatorView(TabCreateSpec tab, int tabpos) {
		View indicatorView = mCallerActivity.getLayoutInflater().inflate(R.layout.view_main_tab, null);
		TextView tv = (TextView) indicatorView.findViewById(R.id.tab_tv);
		ImageView imageView = (ImageView) indicatorView.findViewById(R.id.main_img);

		// The icon is a selector drawable chosen by position; any position outside 0 to 3 keeps
		// the layout's default image.
		switch (tabpos) {
		case 0:

			imageView.setImageDrawable((mCallerActivity.getResources().getDrawable(R.drawable.tab_home_selector)));

			break;
		case 1:

			imageView.setImageDrawable((mCallerActivity.getResources().getDrawable(R.drawable.tab_contact_selector)));
			break;
		case 2:

			imageView.setImageDrawable((mCallerActivity.getResources().getDrawable(R.drawable.tab_task_selector)));
			break;
		case 3:

			imageView.setImageDrawable((mCallerActivity.getResources().getDrawable(R.drawable.tab_data_selector)));
			break;
		default:
			break;
		}
		tv.setText(tab.mTabName);
		return indicatorView;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		initView();
		initVar();
		// The event bus is subscribed after initVar because switchTab reads the tabHost that
		// initVar sets.
		initEventbus();
		startTimer();
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Cancelling stops future ticks, but a message already posted to the handler can still
		// run.
		timer.cancel();
	}

	private void startTimer() {
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// This runs on the timer's own thread, so it only posts message 1; the request
				// itself is built in the handler.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// The first run comes 10 seconds after creation, then every 600,000 ms, which is 10
		// minutes.
		timer.schedule(timerTask, 10 * 1000, 10 * 60 * 1000);

	}

	public static TabBrowserActivity getTabBrowserActivity() {
		return tabBrowserActivity;
	}

	/**
	 * Created in a field initializer, the handler binds to the looper of the thread that
	 * constructs the factory. handleMessage does not check msg.what.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jo = new JSONObject();
			try {
				jo.put("requestId", URLConfig.generateRequestID());
				jo.put("country_id", LoginUtil.getLoginInfo().getCountry_id());
				jo.put("tk", LoginUtil.getLoginInfo().getTk());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			HttpCaller caller = new HttpCaller();
			// The parser returns false and reads nothing, so the reply has no effect here; only
			// the request itself matters.
			caller.sendSyncRequest(mCallerActivity, URLConfig.URL_VILLAGE_INFO, jo, new JsonBaseParser(mCallerActivity) {

				@Override
				protected boolean parseJsonData(JsonObjectReader jsonObjectReader, String s, boolean b)
						throws UniformErrorException {
					return false;
				}
			});

		}

	};

	private void initView() {
	}

	private void initVar() {
		tabHost = tabBrowserActivity.getTabHost();
	}

	private void initEventbus() {
		mManagedEventBus = new ManagedEventBus(mCallerActivity);
		mManagedEventBus.subscribeEvent(this, NavEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {

			@Override
			public void handleBusEvent(Object sender, Object eventData) {
				NavEvent event = (NavEvent) eventData;
				switchTab(event.type);
			}

		});

	}

	/**
	 * 0切换到数据页并显示工作地图，1切换到工作任务，2切换到数据页并不显示工作地图，3跳转到V网
	 * 
	 * @param type
	 */
	protected void switchTab(int type) {
		// Types 0 and 2 both select the data tab at index 3 and differ only in the WorkMapEvent
		// flag, true or false. Type 1 selects the task tab at index 2, type 3 leaves the tabs for
		// the external app, and any other value does nothing.
		switch (type) {
		case 0:
			tabHost.setCurrentTab(3);
			ManagedEventBus.postEvent(new WorkMapEvent(true));
			break;
		case 1:
			tabHost.setCurrentTab(2);
			break;
		case 2:
			tabHost.setCurrentTab(3);
			ManagedEventBus.postEvent(new WorkMapEvent(false));
			break;
		case 3:
			switch2VpClub();
			break;

		default:
			break;
		}
	}

	// 已安装V网客户端则启动它，否则用浏览器打开h5页面
	private void switch2VpClub() {
		// V网h5页面
		String url = "http://lnyph5.vpclub.cn/newactivity/index.html";
		Intent intent;
		try {
			// The package manager returns null when no app with that package can be launched, and
			// in that case the fixed web page opens in the browser activity with the decorator
			// below.
			intent = mCallerActivity.getPackageManager().getLaunchIntentForPackage("com.vpclub.lnyp");

			if (intent == null) {
				intent = WapBrowserActivity.getLaunchMeIntent(mCallerActivity, url, OpenWithNewWindow.class, null);
			}
			mCallerActivity.startActivity(intent);
		} catch (Exception e) {
			// If starting the first intent throws, it retries once with the browser intent; a
			// second failure is only logged.
			try {
				intent = WapBrowserActivity.getLaunchMeIntent(mCallerActivity, url, OpenWithNewWindow.class, null);
				if (intent != null) {
					mCallerActivity.startActivity(intent);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	// 按屏幕宽度设置缩放的浏览器装饰器
	public static class OpenWithNewWindow extends WapBrowserActivity.DefaultBrowserDecorator {
		private WebView mWebview;

		public OpenWithNewWindow(WapBrowserActivity activity) {
			super(activity);
		}

		@Override
		public boolean openWithNewWindow(WebView webView, String url) {
			return true;
		}

		@Override
		protected void onPrepareWebView(WebView webview) {
			super.onPrepareWebView(webview);
			webview.getSettings().setSupportZoom(true);

			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setDisplayZoomControls(false);

			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

			// 获取屏幕的宽度
			int width = wm.getDefaultDisplay().getWidth();
			// The screen width is in pixels. Example: a 480 px screen is not above 520 but is
			// above 450, so the initial scale is 60; exactly 650 px falls to the next band and
			// gets 80.
			if (width > 650) {
				webview.setInitialScale(85);
			} else if (width > 520) {
				webview.setInitialScale(80);
			} else if (width > 450) {
				webview.setInitialScale(60);
			} else if (width > 300) {
				webview.setInitialScale(40);
			} else {
				webview.setInitialScale(30);
			}

			// The view is kept so onActivityDestroy can hide it before the superclass cleanup
			// runs.
			mWebview = webview;
		}

		@Override
		protected void onActivityDestroy() {
			if (mWebview != null)
				mWebview.setVisibility(View.GONE);
			super.onActivityDestroy();
		}
	}

}
