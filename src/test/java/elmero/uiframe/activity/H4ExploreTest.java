package elmero.uiframe.activity;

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

import elmero.uiframe.util.LaunchUtil;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {H4RealTabHost.class, H4RealTabSpec.class})
public class H4ExploreTest {
	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void explore() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Object at = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		java.lang.reflect.Field f = at.getClass().getDeclaredField("mSystemContext"); f.setAccessible(true);
		System.out.println("AT=" + at + " sys=" + f.get(at));
		if (f.get(at) == null) f.set(at, Class.forName("android.app.ContextImpl").getMethod("createSystemContext", at.getClass()).invoke(null, at));
		for (String path : new String[] {"helpPoor://poor_list", "helpPoor://village_list", "helpPoor://main_tab"}) {
			Intent intent = new LaunchUtil(app).getLaunchIntent("T", path, null, false);
			System.out.println("=== " + path + " -> " + intent);
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			TestServer.settle(2000);
			System.out.print(ScreenText.describe(a));
			if (a instanceof TabBrowserActivity) {
				TabBrowserActivity t = (TabBrowserActivity) a;
				android.widget.TabHost th = t.getTabHost();
				System.out.println("cur=" + th.getCurrentTab() + " count=" + th.getTabWidget().getTabCount() + " curview=" + th.getCurrentView() + " act=" + t.getCurrentActivity() + " tc=" + th.getTabContentView().getChildCount());
				for (int i = 0; i < th.getTabContentView().getChildCount(); i++) System.out.println(" child " + th.getTabContentView().getChildAt(i) + " vis=" + th.getTabContentView().getChildAt(i).getVisibility());
				System.out.println("tw=" + th.getTabWidget() + " twchildren=" + th.getTabWidget().getChildCount() + " twparent=" + th.getTabWidget().getParent() + " thparent=" + th.getParent()+ " visible th=" + t.findViewById(android.R.id.tabhost) + " th=" + th);
				android.view.View ind = ((android.view.View) t.findViewById(com.zentezo.helppoor.R.id.main_img)).getParent() instanceof android.view.View ? (android.view.View) t.findViewById(com.zentezo.helppoor.R.id.main_img).getParent() : null;
				System.out.println("ind=" + ind + " parent=" + ind.getParent() + " pp=" + ind.getParent().getParent());
				th.setCurrentTab(2);
				TestServer.settle(2000);
				System.out.println("cur=" + th.getCurrentTab() + " act=" + t.getCurrentActivity());
				System.out.print(ScreenText.describe(a));
			}
		}
	}
}
