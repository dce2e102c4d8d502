/*
 * Builds and holds the task table uri. CONTENT_URI stays null until initURI runs.
 */
package elmero.download.db;

import android.content.Context;
import android.net.Uri;

/**
 * Address of the download task table, served by DownloadProvider under the authority
 * "<host package>.download". initURI must run before any task is read or written.
 */
public class DbParams {
	public static Uri CONTENT_URI;

	public static void initURI(Context context) {
		CONTENT_URI = Uri.parse("content://" + context.getPackageName() + ".download/dwn_task");
	}
}
