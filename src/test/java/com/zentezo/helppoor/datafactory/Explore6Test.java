package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

@RunWith(RobolectricTestRunner.class)
public class Explore6Test {
	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void explore() throws Exception {
		TestSession.logIn();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new LaunchUtil(app).getLaunchIntent("", "helpPoor://" + System.getProperty("p6", "main_tab"), null, false);
		System.out.println("INTENT " + intent);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		TestServer.settle(3000);
		System.out.println("SCREEN\n" + ScreenText.describe(a));
		if (a instanceof TabBrowserActivity) {
			Activity cur = ((TabBrowserActivity) a).getCurrentActivity();
			System.out.println("CURRENT " + cur + " tab=" + ((TabBrowserActivity) a).getTabHost().getCurrentTab() + " lam=" + ((TabBrowserActivity) a).getLocalActivityManager().getCurrentId());
			if (cur != null) System.out.println(ScreenText.describe(cur));
			android.widget.TabHost th = ((TabBrowserActivity) a).getTabHost();
			System.out.println("count=" + th.getTabWidget().getTabCount() + " child0=" + th.getTabWidget().getChildTabViewAt(0));
			android.view.View v = a.findViewById(com.zentezo.helppoor.R.id.tab_tv);
			while (v != null) { System.out.println("  parent " + v + " " + (v.getParent() instanceof android.view.View)); v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null; }
			System.out.println("tabwidget children " + th.getTabWidget().getChildCount() + " th=" + th + " found=" + a.findViewById(android.R.id.tabhost));
			android.view.View ind = a.getLayoutInflater().inflate(com.zentezo.helppoor.R.layout.view_main_tab, null);
			System.out.println("IND " + ind + " " + ((android.view.ViewGroup) ind).getChildCount() + " name=" + a.getResources().getResourceName(com.zentezo.helppoor.R.layout.view_main_tab));
			android.view.ViewGroup ll = (android.view.ViewGroup) th.getChildAt(0);
			for (int i = 0; i < ll.getChildCount(); i++) System.out.println(" LL child " + ll.getChildAt(i));
			th.setCurrentTab(1);
			TestServer.settle(2000);
			cur = ((TabBrowserActivity) a).getCurrentActivity();
			System.out.println("AFTER tab=" + th.getCurrentTab() + " cur=" + cur);
			if (cur != null) System.out.println(ScreenText.describe(cur));
		}
	}
}
