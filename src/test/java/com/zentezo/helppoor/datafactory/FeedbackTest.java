/*
 * Drives the feedback screen from start to finish: typing text, attaching a photo through the
 * picker's result, and sending it. The tests then read what the test server recorded and which
 * toast was shown. Each test first notes how many feedback records the server already holds,
 * because the shared server keeps records from earlier tests, and compares against that count. The
 * second test shows that a one-character text and a refused token both leave the count unchanged.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.gather.photo.PhotoPickerActivity;
import com.zentezo.helppoor.login.LoginUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private final HomeScreens screens = new HomeScreens();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void close() {
		screens.close();
	}

	private Activity openFeedback() throws Exception {
		// Logging in is left to each test, so the second test can replace the token after login.
		return screens.open(RuntimeEnvironment.getApplication().getString(R.string.feedback), "path_feedback");
	}

	private static void write(Activity feedback, String text) throws Exception {
		((EditText) feedback.findViewById(R.id.et_feedback_question)).setText(text);
		// Settles briefly after setting the text, so the screen has handled the change before the
		// next click.
		TestServer.settle(100);
	}

	@Test
	public void sendsTheTextWithAPhotoAndShowsTheAnswer() throws Exception {
		TestSession.logIn();
		Activity feedback = openFeedback();
		write(feedback, "村道路灯不亮");

		// The photo slot opens the picker, which hands back the path of the photo chosen.
		HomeScreens.click(feedback, R.id.iv_feedback_img);
		ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
		// A real 40x30 PNG is written to the app's files directory, so the path handed back points
		// to a readable image.
		File photo = new File(feedback.getFilesDir(), "lamp.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(photo.getPath());
		// The path list comes back under picker_result, as the result of the same request intent
		// the screen started.
		shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("picker_result", paths));
		// The longer settle lets the photo load before the delete mark is checked; that mark shows
		// a photo is attached.
		TestServer.settle(2000);
		assertTrue(HomeScreens.text(feedback).contains("#iv_feedback_delete_markView"));

		int before = TestServer.get().getFeedback().size();
		HomeScreens.click(feedback, R.id.upload_btn);
		List<JSONObject> got = TestServer.get().getFeedback();
		assertEquals(before + 1, got.size());
		JSONObject sent = got.get(before);
		assertEquals("admin", sent.getString("username"));
		assertEquals("村道路灯不亮", sent.getString("text"));
		// The file field holds a server path under /upload/, not the local path written above.
		assertTrue(sent.getString("file").startsWith("/upload/"));

		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
		String text = HomeScreens.text(feedback);
		// After a successful send the text box is empty, so its line ends straight after the id,
		// and the photo is removed.
		assertTrue(text, text.contains("EditText #et_feedback_question\n"));
		assertTrue(text, !text.contains("#iv_feedback_delete_markView"));
	}

	@Test
	public void tooShortATextIsNotSentAndARefusalIsShown() throws Exception {
		TestSession.logIn();
		Activity feedback = openFeedback();
		int before = TestServer.get().getFeedback().size();

		write(feedback, "灯");
		HomeScreens.click(feedback, R.id.upload_btn);
		assertEquals("反馈问题或建议不能少于两个字！", ShadowToast.getTextOfLatestToast());

		// A token the server no longer knows: it refuses, and the screen shows its message.
		LoginUtil.getLoginInfo().setTk("expired");
		write(feedback, "路灯不亮");
		HomeScreens.click(feedback, R.id.upload_btn);
		assertEquals("反馈失败,登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		// Neither the short text nor the refused send added a record.
		assertEquals(before, TestServer.get().getFeedback().size());
	}
}
