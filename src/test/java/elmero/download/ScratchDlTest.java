package elmero.download;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchDlTest {
	@BeforeClass
	public static void server() throws Exception { TestServer.get(); }

	@Test
	public void scratch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService svc = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), svc.onBind(null));
		String url = TestServer.get().getBaseUrl() + "apk/helppoor.apk";
		DownloadParams p = DownloadParams.buildAppParams(null, url, null, "广东扶贫1.1");
		p.resType = 7;
		String r = DownloadManager.startDownload(app, p);
		System.out.println("first start -> " + r);
		TestServer.settle(3000);
		System.out.println("started services: " + shadowOf(app).peekNextStartedService());
		android.database.Cursor c = app.getContentResolver().query(elmero.download.db.DbParams.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			System.out.println("ROW " + sb);
		}
		Intent b;
		while ((b = shadowOf(app).getNextStartedActivity()) != null) System.out.println("ACT " + b + " " + b.getExtras());
		for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println("BC " + i + " " + i.getExtras());
	}
}
