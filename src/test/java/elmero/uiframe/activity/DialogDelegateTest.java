/*
 * Checks the dialog path used for download questions. ContinueDownloadDialogFactory.showDialog
 * starts DialogDelegateActivity instead of showing a dialog itself. The test takes that started
 * intent from Robolectric's queue and builds the activity, which shows an AlertDialog over a fully
 * transparent window. Each answer is broadcast back to a receiver registered with
 * registerChoiceReceiver. Answers collects them as "callingId=choice" strings, so order and count
 * can be compared as one list string.
 */
package elmero.uiframe.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import elmero.download.ContinueDownloadDialogFactory;
import elmero.uiframe.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogDelegateTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** The asking side (the download service does this): takes the answers of its dialogs. */
	private static class Answers extends BroadcastReceiver {
		final List<String> got = new ArrayList<String>();

		@Override
		public void onReceive(Context context, Intent intent) {
			// Records one entry per broadcast, for example "task-1=1" after the positive button.
			got.add(IntentUtil.getCalling(intent) + "=" + IntentUtil.getDialogChoice(intent));
		}
	}

	private static DialogDelegateActivity ask(String callingId) {
		Application app = RuntimeEnvironment.getApplication();
		// 5242880 is 5 × 1024 × 1024, which the dialog's message renders as "5.0M".
		ContinueDownloadDialogFactory.showDialog(app, callingId, 5242880f, false);
		// Robolectric only queues started activities, so the test must build
		// DialogDelegateActivity itself from the queued intent; the class-name check makes sure
		// the factory aimed at it.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogDelegateActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(DialogDelegateActivity.class, started).setup().get();
	}

	@Test
	public void asksInADialogWithoutAScreenAndBroadcastsTheAnswer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Answers answers = new Answers();
		DialogDelegateActivity.registerChoiceReceiver(app, answers);

		DialogDelegateActivity host = ask("task-1");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("5.0M"));
		// An alpha of 0 makes the host window invisible, so only the dialog is seen.
		assertEquals(0f, host.getWindow().getAttributes().alpha, 0f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper delivers the pending broadcast to the receiver before the list is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
		assertEquals("[task-1=1]", answers.got.toString());

		// cancelled: the asker hears -1
		ask("task-2");
		// Cancelling rather than pressing a button must still produce an answer, which the next
		// assertion expects as -1.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[task-1=1, task-2=-1]", answers.got.toString());

		// Unregisters so this Answers stops collecting once the test ends.
		DialogDelegateActivity.unregisterChoiceReceiver(app, answers);
	}

	@Test
	public void closingTheScreenAfterAChoiceSendsNoSecondAnswer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Answers answers = new Answers();
		DialogDelegateActivity.registerChoiceReceiver(app, answers);

		ContinueDownloadDialogFactory.showDialog(app, "task-1", 5242880f, false);
		ActivityController<DialogDelegateActivity> host = Robolectric.buildActivity(DialogDelegateActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The activity is torn down after an answer has already gone out; the list still holding a
		// single entry shows that destroy does not broadcast again.
		host.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[task-1=1]", answers.got.toString());

		DialogDelegateActivity.unregisterChoiceReceiver(app, answers);
	}
}
