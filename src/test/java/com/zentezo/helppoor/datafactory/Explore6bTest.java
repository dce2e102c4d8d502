package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp", shadows = {com.zentezo.helppoor.host.RealTabHost.class, com.zentezo.helppoor.host.RealTabSpec.class, com.zentezo.helppoor.host.EmbeddedActivities.class})
public class Explore6bTest {
	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void explore() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new LaunchUtil(app).getLaunchIntent("T", "helpPoor://main_tab", null, false);
		TabBrowserActivity a = Robolectric.buildActivity(TabBrowserActivity.class, intent).setup().get();
		TestServer.settle(2000);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// keepalive
		Object factory = org.robolectric.util.ReflectionHelpers.getField(a, "mTabCreateFactory");
		java.util.TimerTask task = org.robolectric.util.ReflectionHelpers.getField(factory, "timerTask");
		System.out.println("TASK " + task + " sched=" + task.scheduledExecutionTime());
		Thread.sleep(10500);
		TestServer.settle(1500);
		System.out.println("sched after=" + task.scheduledExecutionTime() + " now=" + System.currentTimeMillis());
	}

	static String describe(android.view.View v) {
		StringBuilder sb = new StringBuilder();
		walk(v, sb, 0);
		return sb.toString();
	}

	static void walk(android.view.View v, StringBuilder sb, int d) {
		if (v.getVisibility() != android.view.View.VISIBLE) return;
		if (v instanceof android.widget.TextView) sb.append("  ".repeat(d)).append(v.getClass().getSimpleName()).append(" '").append(((android.widget.TextView) v).getText()).append("'\n");
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), sb, d + 1);
	}
}
