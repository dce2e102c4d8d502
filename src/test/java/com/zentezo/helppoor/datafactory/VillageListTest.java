package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.launcher.VillageListLauncher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.ListBrowserActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VillageListTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void showsTheUsersVillage() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new VillageListLauncher(app).getLaunchIntent("", "helpPoor://village_list", null, false);
		Activity screen = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		String text = ScreenText.describe(screen);
		System.out.println(text);
		assertTrue(text, text.contains("石桥村"));
	}
}
