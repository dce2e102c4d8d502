/*
 * Tests two framework services under Robolectric. The first is NotificationProxyService, which
 * carries out a tapped notification's request as an activity start, a broadcast or a PendingIntent
 * send. The second is a FrameService subclass marked persistent in its manifest meta-data, which
 * must run in the foreground with an ongoing notification and ask to be restarted with its intent.
 * The proxy is given each request as its start intent and receives one start command. Results are
 * read from the shadow application's record of started activities and broadcasts.
 */
package elmero.uiframe.service;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.MainTabFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** Has the notification proxy handle one request, as a tapped notification sends it. */
	private static void tap(Intent request) throws Exception {
		// buildService attaches the request as the service's intent; create then startCommand
		// (flags 0, startId 1) follows the order of a real start, and settle lets any posted work
		// run.
		ServiceController<NotificationProxyService> proxy = Robolectric.buildService(NotificationProxyService.class, request);
		proxy.create().startCommand(0, 1);
		TestServer.settle(300);
	}

	@Test
	public void aNotificationTapStartsItsTargetThroughTheProxy() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent page = WapBrowserActivity.getLaunchMeIntent(app, TestServer.get().getBaseUrl() + "news/page.html?id=5",
				MainTabFactory.OpenWithNewWindow.class, null);
		// A start from a service context needs a new task.
		page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The started intent must be the WapBrowserActivity carrying the same content URL as the
		// page.
		tap(NotificationProxyService.getLaunchMeIntent(app, page, NotificationProxyService.TYPE_ACTIVITY, true));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WapBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(IntentUtil.getContentUrl(page), IntentUtil.getContentUrl(started));

		tap(NotificationProxyService.getLaunchMeIntent(app, new Intent("helppoor.test.TAPPED"),
				NotificationProxyService.TYPE_BROADCAST));
		// The broadcast sent by the proxy is the newest one recorded.
		assertEquals("helppoor.test.TAPPED", last(shadowOf(app).getBroadcastIntents()).getAction());

		// The third form gives the proxy a PendingIntent wrapping the same page, and sending it
		// must start that page.
		PendingIntent pending = PendingIntent.getActivity(app, 0, page, PendingIntent.FLAG_IMMUTABLE);
		tap(NotificationProxyService.getLaunchMeIntent(app, pending));
		assertEquals(IntentUtil.getContentUrl(page), IntentUtil.getContentUrl(shadowOf(app).getNextStartedActivity()));
	}

	private static Intent last(java.util.List<Intent> intents) {
		// Returns the most recent broadcast; an empty list makes get throw.
		return intents.get(intents.size() - 1);
	}

	/** A service built on FrameService, declared with meta-data persist=true. */
	public static class PersistService extends FrameService {
	}

	@Test
	public void aPersistentFrameServiceGoesToTheForegroundThenStopsAtItsNativeHook() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registers this ServiceInfo with persist=true in the shadow package manager, so
		// FrameService finds the flag in its own meta-data.
		ServiceInfo info = new ServiceInfo();
		info.name = PersistService.class.getName();
		info.packageName = app.getPackageName();
		info.metaData = new Bundle();
		info.metaData.putBoolean("persist", true);
		shadowOf(app.getPackageManager()).addOrUpdateService(info);

		ServiceController<PersistService> controller = Robolectric.buildService(PersistService.class);
		try {
			// create must throw UnsatisfiedLinkError; the foreground notification is checked after
			// the throw, which shows that onCreate entered the foreground before it reached the
			// native hook.
			controller.create();
			fail("onAfterCreate is native and no library provides it");
		} catch (UnsatisfiedLinkError expected) {
			// FrameService.onCreate calls the native onAfterCreate last
		}
		Notification ongoing = shadowOf(controller.get()).getLastForegroundNotification();
		assertNotNull(ongoing);
		// Masks both flags so that any other flags on the notification don't affect the check.
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
				ongoing.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
		// started again after being killed, with its intent
		assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(new Intent(), 0, 1));
	}
}
