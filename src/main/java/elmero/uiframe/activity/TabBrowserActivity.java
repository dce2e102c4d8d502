/*
 * Hosts a tabbed screen whose tabs come from a factory class named in the launch intent and
 * created by reflection with this activity as its only constructor argument. Lifecycle callbacks,
 * key events, refreshes and network notices are forwarded to that factory, so it must be created
 * in onCreate before the other callbacks run. When the layout has a simpletitlebar view, a
 * NormalTitleBar takes over from the inherited title bar and the title-bar methods switch to it.
 * An optional HTTP header maker is resolved lazily from the intent or the app's meta-data and
 * cached.
 */
package elmero.uiframe.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.uiframe.R;
import elmero.uiframe.baseactivity.FrameActivityGroup;
import elmero.uiframe.baseactivity.ITitleBar;
import elmero.uiframe.baseactivity.TabFrameActivity;
import elmero.uiframe.datafactory.AbstractJsonTabCreateFactory;
import elmero.uiframe.datafactory.AbstractTabCreateFactory;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.NormalTitleBar;
import elmero.util.NetworkManager;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class TabBrowserActivity extends TabFrameActivity 
{
	private AbstractTabCreateFactory mTabCreateFactory;
	private NormalTitleBar mCustomTitleBar;
	/**
	 * True when the factory is JSON-based; such factories skip onActivityCreate.
	 */
	private boolean mLoadFromUrl;
	private IHttpHeaderMaker mHeaderMaker;
	
	/**
	 * The object caller is set only when the context is an activity group. A null defaultTabIds
	 * leaves the selected tabs unset.
	 */
	public static Intent getLaunchMeIntent(Context context,
			String factoryclassname, int[] defaultTabIds) {
		Intent intent = new Intent();
		if (context instanceof FrameActivityGroup
				|| context instanceof ActivityGroup)
			IntentUtil.setObjCaller(intent, TabBrowserActivity.class);

		intent.setClass(context, TabBrowserActivity.class);
		IntentUtil.setContentFactoryClass(intent, factoryclassname);
		if (defaultTabIds != null)
			IntentUtil.setSelectedTabIds(intent, defaultTabIds);

		return intent;
	}

	/**
	 * Same as the three-argument form, plus a content URL stored in the intent.
	 */
	public static Intent getLaunchMeIntent(Context context, String loadurl,
			String factoryclassname, int[] defaultTabIds) {
		Intent intent = getLaunchMeIntent(context, factoryclassname,
				defaultTabIds);
		
		IntentUtil.setContentUrl(intent, loadurl);

		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String createFactory = IntentUtil.getContentFactoryClass(intent);
		mTabCreateFactory = (AbstractTabCreateFactory) ReflectHelper.newInstance(createFactory,
				new Class[] { TabBrowserActivity.class },
				new Object[] { this });
		
		// Only the create step is skipped for JSON factories; they still get onActivityPostCreate
		// and every later callback.
		mLoadFromUrl = (mTabCreateFactory instanceof AbstractJsonTabCreateFactory);
		if(!mLoadFromUrl)
			mTabCreateFactory.onActivityCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The inherited bar is hidden through super, then the custom bar is built on this view and
		// made visible.
		View titlebar_view = findViewById(R.id.simpletitlebar);
		if (titlebar_view != null) {
			super.hideTitleBar();
			mCustomTitleBar = new NormalTitleBar(this,
					(ViewGroup) titlebar_view);
			showTitleBar();
		}

		mTabCreateFactory.onActivityPostCreate(savedInstanceState);

		// The factory's first onNetworkAvailable call, with a null NetworkInfo, is made unless
		// isCMCCNetwork is true and isNetworkAvailable is false.
		if (!NetworkManager.isCMCCNetwork(this) || isNetworkAvailable()) {
			mTabCreateFactory.onNetworkAvailable(null);
		}
	}

	/**
	 * Each title-bar method uses the custom bar when onPostCreate built one and the inherited bar
	 * otherwise; a custom bar without a view counts as hidden.
	 */
	public boolean titleBarIsShown() {
		if (mCustomTitleBar != null) {
			View view = mCustomTitleBar.getTitleBar();
			return view != null && view.getVisibility() == View.VISIBLE;
		} else
			return super.titleBarIsShown();
	}

	public void showTitleBar() {
		if (mCustomTitleBar != null) {
			View view = mCustomTitleBar.getTitleBar();
			if (view != null)
				view.setVisibility(View.VISIBLE);
		} else
			super.showTitleBar();
	}

	public ITitleBar getTitleBar() {
		return mCustomTitleBar != null ? mCustomTitleBar : super.getTitleBar();
	}

	public void hideTitleBar() {
		if (mCustomTitleBar != null) {
			View view = mCustomTitleBar.getTitleBar();
			if (view != null)
				view.setVisibility(View.GONE);
		} else
			super.hideTitleBar();
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null title is shown as an empty string on the custom bar.
		if (mCustomTitleBar != null)
			mCustomTitleBar.setTitleText(title != null ? title.toString() : "");
		else
			super.setTitle(title);
	}

	@Override
	public void setTitleBarText(CharSequence text) {
		if (mCustomTitleBar != null)
			mCustomTitleBar.setTitleText(text != null ? text.toString() : "");
		else
			super.setTitleBarText(text);
	}

	protected void onResume() {
		super.onResume();
		mTabCreateFactory.onActivityResume();
	}

	protected void onPause() {
		super.onPause();
		mTabCreateFactory.onActivityPause();
	}

	@Override
	protected void onDestroy() {
		// The factory is told before the superclass tears down the activity.
		mTabCreateFactory.onActivityDestroy();

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The factory sees each key first; a true result consumes it. onKeyUp follows the same
		// rule.
		if (mTabCreateFactory.onKeyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mTabCreateFactory.onKeyUp(keyCode, event))
			return true;
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * 当网络状态可用时，做相关的操作
	 */
	protected void onNetworkAvailable(NetworkInfo ni) 
	{
		mTabCreateFactory.onNetworkAvailable(ni);
	}

	public void createEmptyTabIfNeed() {
		super.createEmptyTabIfNeed();
	}

	public boolean hasDummyTab() {
		return super.hasDummyTab();
	}
	
	/*
	 * @see elmero.uiframe.baseactivity.TabFrameActivity#doRefresh()
	 * 前台刷新
	 */
	@Override
	public void doRefresh() {
		super.doRefresh();
		// The factory refreshes after the base class; the flag is false here and true in
		// doRefreshBackground.
		if(mTabCreateFactory != null)
			mTabCreateFactory.doRefresh(false);
	}
	
	/*
	 * @see elmero.uiframe.baseactivity.TabFrameActivity#doRefreshBackground()
	 * 后台刷新
	 */
	@Override
	public void doRefreshBackground() {
		super.doRefreshBackground();
		if(mTabCreateFactory!=null)
			mTabCreateFactory.doRefresh(true);
	}

	public IHttpHeaderMaker getHttpHeaderMaker() {
		// Lookup order: cached instance, then the class named in the intent, then the
		// "http.header.maker.class" meta-data entry. Only a successful result is cached, so a
		// missing or non-IHttpHeaderMaker class returns null and the lookup repeats on the next
		// call.
		if (mHeaderMaker != null) {
			return mHeaderMaker;
		}
		
		Intent intent = getIntent();
		String headermaker_class = IntentUtil.getHttpHeaderMaker(intent);
		
		if (TextUtils.isEmpty(headermaker_class)) {		
			Bundle meta = Utils.getMetaData(this);
			if (meta != null) {
				headermaker_class = meta.getString("http.header.maker.class");
			} 
		}
		
		if (!TextUtils.isEmpty(headermaker_class)) {
			// The header maker class must have a constructor taking one Context; this activity is
			// passed.
			Object obj = ReflectHelper.newInstance(headermaker_class,
					new Class[] { Context.class }, new Object[] { this });
			if (obj instanceof IHttpHeaderMaker) {
				mHeaderMaker = (IHttpHeaderMaker) obj;
			}
		}
		
		return mHeaderMaker;
	}
	
	public AbstractTabCreateFactory getTabCreateFactory() {
		// Null until onCreate has built the factory.
		return mTabCreateFactory;
	}
}
