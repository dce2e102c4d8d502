package com.zentezo.helppoor.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.datafactory.MainTabFactory;
import com.zentezo.helppoor.login.vo.LoginInfo;
import com.zentezo.helppoor.server.HelpPoorServer;
import com.zentezo.helppoor.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log-in job, from the program's start: LoginActivity -> LoginPresenter -> LoginModel -> login/login.action. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** The manifest's launcher activity, started as the program starts. */
	private static Activity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// Lets the start's config request finish before the test acts.
		TestServer.settle(300);
		return login;
	}

	private static void logIn(Activity login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.edittextLoginName)).setText(name);
		((EditText) login.findViewById(R.id.edittextLoginPassword)).setText(password);
		// The toast count before the click, so the loop below can spot a new toast.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.buttonLogin).performClick();
		// until the answer has come: the screen closes, a toast or a hint dialog shows
		for (int i = 0; i < 100 && !login.isFinishing() && ShadowToast.shownToastCount() == toasts
				&& !(ShadowDialog.getLatestDialog() instanceof HintsDialog); i++) {
			// At most 100 waits of 50 ms. A timeout ends the loop quietly and the caller's asserts
			// report it.
			TestServer.settle(50);
		}
	}

	/** The village of the stand-in's user admin, from its data file. */
	private static String adminVillage() throws Exception {
		// The data file is a resource beside HelpPoorServer's class.
		InputStream in = HelpPoorServer.class.getResourceAsStream("data.json");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// Returns the country_id of the entry whose username is admin, so the expectation follows
		// the server's data.
		JSONArray users = new JSONObject(bytes.toString("UTF-8")).getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("username").equals("admin")) {
				return users.getJSONObject(i).getString("country_id");
			}
		}
		throw new AssertionError("no user admin in data.json");
	}

	private static HintsDialog hintsDialog() {
		HintsDialog found = null;
		// Keeps the last showing HintsDialog in shown order, so the newest wins when several are
		// open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof HintsDialog && d.isShowing()) {
				found = (HintsDialog) d;
			}
		}
		assertNotNull("a hint dialog is showing", found);
		return found;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void rightPasswordSavesTheLoginAndOpensTheMainTab() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity login = start();

		logIn(login, "admin", "123456");
		// the start's common-config request (os/config.action) was answered by the stand-in
		assertEquals(TestServer.get().getBaseUrl(), SPUtils.get(app, "CommonfigLocalhost", ""));

		String tk = (String) SPUtils.get(app, "key_sp_login_tk", "");
		assertFalse(tk.isEmpty());
		DbUtils db = DbUtils.create(app);
		// Exactly one LoginInfo row, holding the same token as preferences.
		List<LoginInfo> rows = db.findAll(LoginInfo.class);
		db.close();
		assertEquals(1, rows.size());
		assertEquals(tk, rows.get(0).getTk());
		assertEquals("admin", rows.get(0).getUsername());
		assertEquals(adminVillage(), rows.get(0).getCountry_id());
		assertEquals("admin", SPUtils.get(app, "sp_login", ""));

		// Success opens the tab browser with the main tab factory and finishes the login screen.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TabBrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MainTabFactory.class.getName(), IntentUtil.getContentFactoryClass(next));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordToastsTheServersMessage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity login = start();

		logIn(login, "admin", "654321");

		assertEquals("用户名或密码错误，请重新输入。", ShadowToast.getTextOfLatestToast());
		// the progress dialog came and went
		int progress = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				progress++;
				assertFalse(d.isShowing());
			}
		}
		assertEquals(1, progress);
		// No token is saved and no next screen starts.
		assertEquals("", SPUtils.get(app, "key_sp_login_tk", ""));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aChineseNameReachesTheServerAsTyped() throws Exception {
		Activity login = start();
		// The count before the attempt, so the new request is at index before.
		int before = TestServer.get().getRequests("login/login.action").size();

		logIn(login, "张三", "123456");

		List<JSONObject> sent = TestServer.get().getRequests("login/login.action");
		assertEquals(before + 1, sent.size());
		// The un field arrives with the Chinese characters intact.
		assertEquals("张三", sent.get(before).getString("un"));
	}

	@Test
	public void emptyNameOrPasswordToastsAndSendsNothing() throws Exception {
		Activity login = start();

		// Either field empty gives the same toast and no request.
		logIn(login, "", "123456");
		assertEquals("帐号或密码不能为空!", ShadowToast.getTextOfLatestToast());
		logIn(login, "admin", "");
		assertEquals("帐号或密码不能为空!", ShadowToast.getTextOfLatestToast());

		// no request: no progress dialog, and no answer's toast after the two above
		TestServer.settle(1000);
		assertEquals(2, ShadowToast.shownToastCount());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog);
		}
		assertFalse(login.isFinishing());
	}

	@Test
	public void noNetworkShowsTheHintWithItsTwoButtons() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity login = start();
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		logIn(login, "admin", "123456");
		HintsDialog dialog = hintsDialog();
		assertEquals("网络状态提示", text(dialog, R.id.title));
		assertEquals(app.getString(R.string.network_hint_detail), text(dialog, R.id.hints));
		Button settings = (Button) dialog.findViewById(R.id.dialog_btn_positive);
		assertEquals("设置网络", settings.getText().toString());
		settings.performClick();
		// The positive button opens wireless settings and dismisses the dialog.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());

		// A second attempt shows the hint again; quitting finishes the login screen with no token
		// saved.
		logIn(login, "admin", "123456");
		Button quit = (Button) hintsDialog().findViewById(R.id.dialog_btn_negative);
		assertEquals("退出", quit.getText().toString());
		quit.performClick();
		assertTrue(login.isFinishing());
		assertEquals("", SPUtils.get(app, "key_sp_login_tk", ""));
	}

	@Test
	public void findPasswordShowsTheHint() throws Exception {
		Activity login = start();

		login.findViewById(R.id.textviewFindPW).performClick();
		// Gives the dialog time to show.
		TestServer.settle(100);

		HintsDialog dialog = hintsDialog();
		assertEquals("温馨提示", text(dialog, R.id.title));
		assertEquals("忘记密码请联系管理员！", text(dialog, R.id.hints));
		Button ok = (Button) dialog.findViewById(R.id.dialog_btn_positive);
		assertEquals("确认", ok.getText().toString());
		ok.performClick();
		assertFalse(dialog.isShowing());
	}
}
