/*
 * Exercises the local photo queue and its upload against the test server. pick() writes a picture
 * file and saves its row as the village photo screen does, and states() reads every row back as a
 * type-to-state map. The single test moves rows from draft through a failed attempt with the
 * server stopped to a successful send. It checks which requests arrive, what fields they carry,
 * and that both rows and files are gone at the end.
 */
package com.zentezo.helppoor.gather.upload;

import android.content.Context;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.gather.GatherScreens;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.server.HelpPoorServer;
import com.zentezo.helppoor.utils.SPUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local queue of photos (picked 0, draft 1, queued 2) and its upload to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

	/**
	 * Used as the file-name prefix and expected back as the fid of village photos.
	 */
	private static final String VILLAGE = "4418230101";

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A photo picked for the village, as the village's photo screen saves it. */
	private static File pick(String type) throws Exception {
		// The name is the village id plus the type, so each type maps to one file.
		File file = GatherUtils.getGahterFileByName(VILLAGE + "_" + type);
		GatherScreens.writePicture(file);
		PhotoVO photo = new PhotoVO(file.getPath());
		photo.setPicId(type);
		photo.setType(type);
		ArrayList<PhotoVO> photos = new ArrayList<PhotoVO>();
		photos.add(photo);
		// The text passed here reaches the server as the photo's text field, as the A01001 check
		// below shows.
		GatherUtils.saveOrUpdatePhoto(photos, VILLAGE, "", 2, "村相片上传", null);
		return file;
	}

	private static Map<String, Integer> states(Context app) throws Exception {
		Map<String, Integer> states = new HashMap<String, Integer>();
		// A fresh DbUtils on every call, closed after reading.
		DbUtils db = DbUtils.create(app);
		List<UploadpicVO> rows = db.findAll(Selector.from(UploadpicVO.class));
		for (UploadpicVO row : rows) {
			// Keyed by picture type, so a second row of the same type would replace the first in
			// the map.
			states.put(row.getPictureType(), row.getUpdateState());
		}
		db.close();
		return states;
	}

	@Test
	public void onlyQueuedPhotosAreSentAndTheyLeaveTheQueueOnceSent() throws Exception {
		GatherScreens.logIn();
		Context app = RuntimeEnvironment.getApplication();
		File meeting = pick("A03000");
		File cadre = pick("A01001");
		// Stored in preferences; the upload sends it as the A03000 photo's content.
		SPUtils.put(app, "key_meeting_photo_describle", "扶贫工作会议");

		// saved as a draft, nothing is sent
		GatherUtils.updateUploadStateByVillageId(app, VILLAGE, 1, "", null, null, null);
		File staff = pick("C02000");
		int sent = TestServer.get().getRequests("file/image").size();
		UploadManager.getInstance().uploadPicByDB(app);
		TestServer.settle(1000);
		// Neither drafts nor merely picked photos are sent, so the request count is unchanged.
		assertEquals(sent, TestServer.get().getRequests("file/image").size());
		assertEquals(Integer.valueOf(1), states(app).get("A03000"));
		assertEquals(Integer.valueOf(0), states(app).get("C02000"));

		// submitted while the server can't be reached: the draft and the photo picked since are
		// queued, and stay queued with their files
		HelpPoorServer server = TestServer.get();
		// The port is kept so the server comes back at the same base URL the app already uses.
		int port = new URL(server.getBaseUrl()).getPort();
		server.stop();
		try {
			// Every row of the village, the draft and the newly picked one alike, becomes 2.
			GatherUtils.updateUploadStateByVillageId(app, VILLAGE, 2, null, null, null, null);
			UploadManager.getInstance().uploadPicByDB(app);
			TestServer.settle(3000);
		} finally {
			server.start(port);
		}
		assertEquals(Integer.valueOf(2), states(app).get("A03000"));
		assertEquals(Integer.valueOf(2), states(app).get("C02000"));
		// A failed send leaves rows queued and files on disk for the next try.
		assertTrue(meeting.exists() && cadre.exists() && staff.exists());

		// the next try sends them
		UploadManager.getInstance().uploadPicByDB(app);
		Map<String, JSONObject> byType = new HashMap<String, JSONObject>();
		// Three new requests follow the earlier count; they are keyed by type because their order
		// is not fixed.
		for (JSONObject photo : GatherScreens.awaitRequests("file/image", sent + 3).subList(sent, sent + 3)) {
			byType.put(photo.getString("type"), photo);
		}
		JSONObject minutes = byType.get("A03000");
		assertEquals("7", minutes.getString("tag"));
		assertEquals("扶贫工作会议", minutes.getString("content"));
		// recordAt is today's date, formatted from the same clock.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), minutes.getString("recordAt"));
		assertEquals("2", byType.get("A01001").getString("tag"));
		assertEquals(VILLAGE, byType.get("A01001").getString("fid"));
		assertEquals("村相片上传", byType.get("A01001").getString("text"));
		// Unlike the village photos, C02000 is sent without a fid.
		assertFalse(byType.get("C02000").has("fid"));

		// the server took them: the queue and the photos' files are emptied
		for (int i = 0; i < 50 && !states(app).isEmpty(); i++) {
			TestServer.settle(100);
		}
		assertEquals(new HashMap<String, Integer>(), states(app));
		assertFalse(meeting.exists() || cadre.exists() || staff.exists());
	}
}
