package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.launcher.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.AbsLauncher;

@RunWith(RobolectricTestRunner.class)
public class VillageProbeTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	static void show(String name, Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			TestServer.settle(1500);
			System.out.println("=== " + name + "\n" + ScreenText.describe(a));
		} catch (Throwable t) {
			System.out.println("=== " + name + " FAILED");
			t.printStackTrace(System.out);
		}
	}

	static Bundle b(String k, boolean v) { Bundle b = new Bundle(); b.putBoolean(k, v); return b; }

	@Test
	public void probe() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Intent i;
		Bundle r = b("key_intent_help_project_is_residence_type", true);
		i = new PlanPolicyLauncher(app).getLaunchIntent("计划", "", r, false);
		i.putExtra("key_intent_help_project_is_residence_type", true); i.putExtra("key_intent_residence_id", "R001");
		show("plan policy household", i);
		i = new PlanPolicyLauncher(app).getLaunchIntent("计划", "", b("key_intent_help_project_is_residence_type", false), false);
		show("plan policy village", i);
		i = new AllPolicyLauncher(app).getLaunchIntent("全部", "", b("key_intent_help_project_is_residence_type", false), false);
		show("all policy village", i);
		i = elmero.uiframe.activity.ListBrowserActivity.getLaunchMeIntent(app, "", com.zentezo.helppoor.common.config.URLConfig.URL_RESIDENCE_TRAJECTORY, DropPoorTrackFactory.class.getName(), null);
		i.putExtra("key_intent_droppoor_TYPE", 2); i.putExtra("key_intent_residence_id", "R001");
		show("track household", i);
		i = new VillageInputFundLauncher(app).getLaunchIntent("村资金投入", "", b("isVillageFund", true), false);
		i.putExtra("isVillageFund", true);
		Activity fund = Robolectric.buildActivity(elmero.uiframe.activity.ListBrowserActivity.class, i).setup().get();
		i = new VillageInputFundDetailLauncher(fund).getLaunchIntent("累计帮扶市_地级市财政", "", null, false);
		i.putExtra("collectFund", "hcCity"); i.putExtra("money", 90000d); i.putExtra("isVillageFund", true);
		show("fund detail", i);
	}
}
