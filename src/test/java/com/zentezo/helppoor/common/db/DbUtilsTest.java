/*
 * Checks DbUtils through the app's own entities and queries. open gets a DbUtils for the
 * application context before each test, and close releases it after. The tests cover how a row's
 * id decides between insert and update, how the app's where chains group their conditions,
 * ordering by one column in both directions, deletion by entity, by condition and of all rows, and
 * reads on a table that does not exist yet. Rows are built with photo and fetched back with
 * byPicId.
 */
package com.zentezo.helppoor.common.db;

import android.content.Context;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.db.sqlite.WhereBuilder;
import com.zentezo.helppoor.entity.ContactListItemModel;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.datafactory.FamilyMemberListGahterFactory;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.login.vo.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local DB rules the jobs rest on, through the app's own rows and the app's own queries. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

	private Context app;
	private DbUtils db;

	@BeforeClass
	public static void server() throws Exception {
		// the application's start sends its config request; this keeps it off the fixed address
		TestServer.get();
	}

	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		db = DbUtils.create(app);
	}

	@After
	public void close() {
		db.close();
	}

	/** A photo row as the gather screens make it. */
	private static UploadpicVO photo(String picId, String type, String villageId, String householdId,
			String memberId, int state) {
		UploadpicVO vo = new UploadpicVO();
		vo.setPicId(picId);
		vo.setPictureType(type);
		vo.setVillagerfId(villageId);
		vo.setHouseholdhfId(householdId);
		vo.setMemberId(memberId);
		vo.setUpdateState(state);
		return vo;
	}

	/**
	 * Fetches the single row with this picId; the size assertion fails the test on none or on
	 * duplicates, so callers can rely on rows.get(0).
	 */
	private UploadpicVO byPicId(String picId) throws Exception {
		List<UploadpicVO> rows = db.findAll(Selector.from(UploadpicVO.class).where("picId", "=", picId));
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void saveOrUpdateInsertsNewRowsAndUpdatesSavedOnes() throws Exception {
		// before any save the table does not exist: nothing found, nothing counted
		assertTrue(db.findAll(LoginInfo.class).isEmpty());
		assertEquals(0, db.count(Selector.from(UploadpicVO.class)));

		// each log-in's answer comes with id 0 and makes a row of its own
		LoginInfo first = new LoginInfo();
		first.setTk("tk1");
		first.setUsername("admin");
		db.saveOrUpdate(first);
		LoginInfo second = new LoginInfo();
		second.setTk("tk2");
		db.saveOrUpdate(second);
		// the id written back makes a second save update that row
		first.setCountry_name("石桥村");
		db.saveOrUpdate(first);
		// Three saves but only two rows: tk1 was inserted and then updated in place, and tk2 was
		// inserted.
		assertEquals(2, db.findAll(LoginInfo.class).size());
		List<LoginInfo> logins = db.findAll(Selector.from(LoginInfo.class).where("tk", "=", "tk1"));
		assertEquals(1, logins.size());
		LoginInfo read = logins.get(0);
		assertEquals("tk1", read.getTk());
		assertEquals("admin", read.getUsername());
		// Read back from the updated row: the username set before the first save survives the
		// second.
		assertEquals("石桥村", read.getCountry_name());

		// rows read back and saved together keep their ids
		db.saveOrUpdate(photo("p1", "A01001", "V1", null, null, 0));
		db.saveOrUpdate(photo("p2", "A01001", "V1", null, null, 0));
		List<UploadpicVO> photos = db.findAll(UploadpicVO.class);
		for (UploadpicVO vo : photos) {
			vo.setUpdateState(2);
		}
		// Rows read back carry their ids, so this must update them: the count stays 2 and both
		// have state 2, where inserts would give 4.
		db.saveOrUpdateAll(photos);
		assertEquals(2, db.count(Selector.from(UploadpicVO.class)));
		assertEquals(2, db.count(Selector.from(UploadpicVO.class).where("updateState", "=", 2)));
	}

	@Test
	public void whereClausesJoinLeftToRightAsTheAppWritesThem() throws Exception {
		// Three photos are tied to village or household X and one to village Y, with states 0, 0,
		// 2 and 0.
		db.saveOrUpdateAll(Arrays.asList(
				photo("v-new", "A01001", "X", null, null, 0),
				photo("h-new", "B03001", null, "X", null, 0),
				photo("v-queued", "A01001", "X", null, null, 2),
				photo("other", "A01001", "Y", null, null, 0)));

		// where(village = X).or(household = X).and(state = 0): (village OR household) AND state
		GatherUtils.updateUploadStateByVillageId(app, "X", 1, "", "", "", "");
		// Traced: v-new and h-new match X with state 0, so both become 1; v-queued matches X but
		// has state 2; other matches neither. Grouped as village OR (household AND state),
		// v-queued would have changed too.
		assertEquals(1, byPicId("v-new").getUpdateState());
		assertEquals(1, byPicId("h-new").getUpdateState());
		assertEquals(2, byPicId("v-queued").getUpdateState());
		assertEquals(0, byPicId("other").getUpdateState());

		// where(...).and(state = 1): the drafts of the village, then of the household
		List<UploadpicVO> village = GatherUtils.getTempUnUploadPicDataById(2, "X");
		// v-queued is also in village X but kept state 2, so only v-new qualifies.
		assertEquals(1, village.size());
		assertEquals("v-new", village.get(0).getPicId());
		List<UploadpicVO> household = GatherUtils.getTempUnUploadPicDataById(1, "X");
		assertEquals(1, household.size());
		assertEquals("h-new", household.get(0).getPicId());

		// where(household).and(WhereBuilder.b(member).and(state = 0 / state != 2)): kinds of photo
		db.saveOrUpdateAll(Arrays.asList(
				photo("m1", "B01000", null, "H", "M", 0),
				photo("m2", "B02000", null, "H", "M", 0),
				photo("m3", "B02000", null, "H", "M", 0),
				photo("m4", "B05000", null, "H", "M", 1),
				photo("m5", "B04000", null, "H", "M", 2),
				photo("m6", "B04000", null, "H", "M2", 0),
				photo("m7", "B04000", null, "H2", "M", 0)));
		// Only member M is passed, so m6 (member M2) and m7 (household H2) stay out of both
		// counts.
		PoorFamilyMemberEntity member = new PoorFamilyMemberEntity();
		member.setId("M");
		List<PoorFamilyMemberEntity> members = new ArrayList<PoorFamilyMemberEntity>();
		members.add(member);
		// Three rows match here (m1, m2, m3, two of them type B02000), yet the expected count is
		// 2: rows of the same type count once.
		assertEquals(2, FamilyMemberListGahterFactory.defaultQuetyTypeCount(0, members, "H"));
		// With state != 2, m4 (state 1) joins: types B01000, B02000 and B05000 make 3, while m5 at
		// state 2 stays out.
		assertEquals(3, FamilyMemberListGahterFactory.quetyAllUnUploadEDTypeCount(0, members, "H"));
	}

	@Test
	public void orderBySortsTheRecentContacts() throws Exception {
		// Saved out of time order, so the sort, not the insertion order, must give the results.
		// Index 3 (time 300) gets call type 1, so the filtered query leaves it out.
		long[] times = {200, 400, 100, 300};
		for (int i = 0; i < times.length; i++) {
			ContactListItemModel contact = new ContactListItemModel();
			contact.setName("c" + times[i]);
			contact.setCall_time(times[i]);
			contact.setRecentlycalltype(i == 3 ? 1 : 2);
			db.saveOrUpdate(contact);
		}
		// as the department contacts list reads its recent calls: newest first
		List<ContactListItemModel> recent = db.findAll(Selector.from(ContactListItemModel.class)
				.where("recentlycalltype", "=", 2).orderBy("call_time", true));
		// Three rows have type 2 (times 200, 400, 100), and true sorts them descending: 400, 200,
		// 100.
		assertEquals(3, recent.size());
		assertEquals(400, recent.get(0).getCall_time());
		assertEquals(200, recent.get(1).getCall_time());
		assertEquals(100, recent.get(2).getCall_time());
		assertEquals("c400", recent.get(0).getName());

		// false sorts ascending over all four rows, the type-1 row included: 100 first, 400 last.
		List<ContactListItemModel> oldestFirst = db.findAll(Selector.from(ContactListItemModel.class)
				.orderBy("call_time", false));
		assertEquals(100, oldestFirst.get(0).getCall_time());
		assertEquals(400, oldestFirst.get(3).getCall_time());
	}

	@Test
	public void deleteRemovesTheRowByIdOrTheMatchingRows() throws Exception {
		db.saveOrUpdateAll(Arrays.asList(
				photo("a", "A01001", "V", null, null, 2),
				photo("b", "A01001", "V", null, null, 2),
				photo("c", "A01001", "V", null, null, 0),
				photo("d", "A01001", "V", null, null, 0)));

		// the uploader deletes each sent row it read back
		db.delete(byPicId("a"));
		// the photo grid deletes by picture id with "=="
		db.delete(UploadpicVO.class, WhereBuilder.b("picId", "==", "c"));

		// After deleting a and c, b and d remain; ascending picId order fixes their positions.
		List<UploadpicVO> left = db.findAll(Selector.from(UploadpicVO.class).orderBy("picId", false));
		assertEquals(2, left.size());
		assertEquals("b", left.get(0).getPicId());
		assertEquals("d", left.get(1).getPicId());

		// A null WhereBuilder deletes every row of the table.
		db.delete(UploadpicVO.class, null);
		assertEquals(0, db.count(Selector.from(UploadpicVO.class)));
	}
}
