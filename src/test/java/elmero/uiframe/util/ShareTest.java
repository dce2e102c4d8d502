/*
 * Drives ShareUtil. shareContent opens ShareActivity, whose entries either start an SMS composer
 * or report in a toast that the target app is missing. The direct shareText and shareUrl calls
 * check their arguments before they dispatch. Every share uses a news page and icon served by
 * TestServer, and results are read from the shadow's started activities and the latest toast.
 */
package elmero.uiframe.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import elmero.uiframe.activity.ShareActivity;
import elmero.uiframe.proto.ShareInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A news page of the stand-in, as a share of it. */
	private static ShareInfo newsShare() throws Exception {
		String base = TestServer.get().getBaseUrl();
		ShareInfo info = new ShareInfo();
		info.message = "石桥村光伏发电项目并网";
		info.desc = "2024-05-06";
		info.shareurl = base + "news/page.html?id=1";
		info.iconurl = base + "pic/village.png";
		return info;
	}

	/** Opens the share sheet as ShareUtil.shareContent does and taps one of its entries. */
	private static Activity tapInSheet(int entry) throws Exception {
		Activity screen = Robolectric.setupActivity(Activity.class); // the screen sharing its page
		ShareUtil.shareContent(screen, newsShare());
		Intent sheet = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), sheet.getComponent().getClassName());
		Activity share = Robolectric.buildActivity(ShareActivity.class, sheet).setup().get();
		// Tapping any entry finishes the sheet.
		share.findViewById(entry).performClick();
		assertTrue(share.isFinishing());
		return share;
	}

	@Test
	public void theShareSheetSendsBySmsOrSaysWeChatAndQqAreNotInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShareInfo info = newsShare();

		tapInSheet(R.id.container4);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body joins message, desc and URL with spaces and appends sharefrom=3 with &,
		// because the URL already has a query.
		assertEquals(info.message + " " + info.desc + " " + info.shareurl + "&sharefrom=3", sms.getStringExtra("sms_body"));

		tapInSheet(R.id.container1); // WeChat friends: sent once the icon has loaded
		// This entry waits for the icon to download, so the toast is polled up to 50 times, 100 ms
		// apart.
		for (int i = 0; i < 50 && !"未安装微信".equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestServer.settle(100);
		}
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

		tapInSheet(R.id.container3);
		// This entry shows its toast at once, without waiting.
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directSharesCheckTheirArgumentsAndAnInstalledQqAnswersThroughItsListener() throws Exception {
		Activity screen = Robolectric.setupActivity(Activity.class);
		ShareInfo info = newsShare();

		// An empty message is refused with a toast and nothing is started.
		ShareUtil.shareText(screen, "", null, null, ShareUtil.TYPE_SHARE2SMS);
		assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		ShareUtil.shareText(screen, info.message, null, null, ShareUtil.TYPE_SHARE2SMS);
		assertEquals(info.message, shadowOf(screen).getNextStartedActivity().getStringExtra("sms_body"));

		// An ftp URL is refused with the same toast.
		ShareUtil.shareUrl(screen, "ftp://example.com/a", info.message, info.desc, ShareUtil.TYPE_SHARE2QQ);
		assertEquals("参数错误", ShadowToast.getTextOfLatestToast());

		// with QQ HD on the device the share goes to QQ's SDK, whose stand-in reports a failure
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.minihd.qq";
		// Once this package is installed, the share is passed to the SDK, and its failure arrives
		// through the listener after a short settle.
		shadowOf(screen.getPackageManager()).installPackage(qq);
		ShareUtil.shareUrl(screen, info.shareurl, info.message, info.desc, ShareUtil.TYPE_SHARE2QQ);
		TestServer.settle(50);
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}
}
