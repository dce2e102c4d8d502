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
@org.robolectric.annotation.Config(shadows = {com.zentezo.helppoor.host.RealTabHost.class, com.zentezo.helppoor.host.RealTabSpec.class, com.zentezo.helppoor.host.EmbeddedActivities.class})
public class Explore6Test {
	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void explore() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		for (String p : System.getProperty("p6", "main_tab").split(",")) {
			System.out.println("===== " + p);
			try {
				Intent intent = new LaunchUtil(app).getLaunchIntent("T", "helpPoor://" + p, null, false);
				System.out.println("INTENT " + intent);
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity a = Robolectric.buildActivity(cls, intent).setup().get();
				TestServer.settle(2000);
				System.out.println("SCREEN\n" + ScreenText.describe(a));
				if (a instanceof TabBrowserActivity && p.equals("main_tab")) {
					android.widget.TabWidget tw = ((TabBrowserActivity) a).getTabHost().getTabWidget();
					for (int i = 2; i < tw.getTabCount(); i++) {
						tw.getChildTabViewAt(i).performClick();
						TestServer.settle(2000);
						Activity cur = ((TabBrowserActivity) a).getCurrentActivity();
						System.out.println("TAB " + i + " " + cur + "\n" + (cur == null ? "" : ScreenText.describe(cur)));
						if (cur instanceof TabBrowserActivity) {
							Activity cc = ((TabBrowserActivity) cur).getCurrentActivity();
							System.out.println("  INNER " + cc + "\n" + (cc == null ? "" : ScreenText.describe(cc)));
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
		}
	}
}
