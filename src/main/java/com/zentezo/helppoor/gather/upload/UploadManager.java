/*
 * Uploads queued photos. uploadPicByDB reads the UploadpicVO rows whose updateState is 2. For each
 * row whose file still exists on disk, it builds a multipart request and sends it through
 * HttpCaller. The body fields depend first on the row's picture type and then on its tag.
 * UploadPicParser handles each response: on a result of 1 it deletes the image file and every row
 * with the same path, so a row that fails stays in the table for a later call. Exceptions are
 * printed and swallowed.
 */
package com.zentezo.helppoor.gather.upload;

import android.content.Context;
import android.text.TextUtils;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.http.HttpCaller;
import com.zentezo.helppoor.common.http.RequestParams;
import com.zentezo.helppoor.common.parse.CommonParseResult;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import elmero.loader.dataloader.DataLoader;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;
import elmero.util.AspLog;

public class UploadManager {
	/**
	 * Holds the one instance. It is volatile so the first null check in getInstance, which runs
	 * without the lock, sees a fully built object once another thread has published it.
	 */
	private static volatile UploadManager singleton;
	/**
	 * The log tag comes from the class's toString, so it carries the "class " prefix before the
	 * qualified name.
	 */
	private static String TAG = UploadManager.class.toString();

	private UploadManager() {
	}

	/**
	 * Double-checked locking: the lock is taken only while singleton is still null, and the second
	 * check inside it stops two racing threads from each creating an instance.
	 */
	public static UploadManager getInstance() {
		if (singleton == null) {
			synchronized (UploadManager.class) {
				if (singleton == null) {
					singleton = new UploadManager();
				}
			}
		}
		return singleton;
	}
	/**
	 * 上传照片
	 * @param mContext
	 */
	public void uploadPicByDB(Context mContext) {
		try {
			// Switching to the application context gives DbUtils a context that lives as long as
			// the app, whatever kind of context the caller passed.
			Context context = mContext.getApplicationContext();
			final DbUtils db = DbUtils.create(context);
			// Only rows with updateState 2 are sent; rows in any other state are left untouched by
			// this pass.
			Selector selector = Selector.from(UploadpicVO.class).where(
					"updateState", "=", 2);
			List<UploadpicVO> list = db.findAll(selector);
			// A null list means there is nothing to upload. Rows with a null path or a missing
			// file are skipped without being deleted, so they stay queued.
			if (list != null) {
				for (UploadpicVO picVo : list) {
					if (picVo.getFile() != null) {
						final File file = new File(picVo.getFile());
						if (file.exists()) {
							String url = URLConfig.URL_PIC_UPLOAD;
							RequestParams params = new RequestParams();
							// Each request gets a fresh request id, and the token comes from the
							// current login info at send time, not from the row.
							params.addBodyParameter("requestId",
									URLConfig.generateRequestID());
							params.addBodyParameter("tk", LoginUtil
									.getLoginInfo().getTk());
							params.addBodyParameter("tag", picVo.getTag() + "");
							params.addBodyParameter("file", file);
							params.addBodyParameter("type",
									picVo.getPictureType());
							// Type checks come before tag checks, so a row of type A03000, A02000
							// or C02000 never reaches the tag 4 or tag 5 branches. For example,
							// tag 4 with type A02000 sends only content, with no fid, fund or
							// text. A03000 also sends recordAt as today's date in yyyy-MM-dd form,
							// not a date stored on the row.
							if ("A03000".equals(picVo.getPictureType())) {
								params.addBodyParameter("content",
										picVo.getPictureDescribe());
								params.addBodyParameter("recordAt",
										DateUtils.getCurrentTime("yyyy-MM-dd"));
							} else if ("A02000".equals(picVo.getPictureType())) {
								params.addBodyParameter("content",
										picVo.getPictureDescribe());
							} else if ("C02000".equals(picVo.getPictureType())) {
								// no extra parameters for this type
							} else if (4 == picVo.getTag()) {
								// Tag 4: type A06000 sends fund and month instead of fid, and
								// every other type sends fid from projeceId; both send text. Month
								// falls back to DateUtils.getCurrentMonth() when the row's month
								// is null or empty, because TextUtils.isEmpty treats both the
								// same.
								if (!"A06000".equals(picVo.getPictureType())) {
									params.addBodyParameter("fid",
											picVo.getProjeceId());
								}

								if ("A06000".equals(picVo.getPictureType())) {
									params.addBodyParameter("fund",
											picVo.getFund());
									if (TextUtils.isEmpty(picVo.getMonth())) {
										params.addBodyParameter("month",
												DateUtils.getCurrentMonth());
									} else {
										params.addBodyParameter("month",
												picVo.getMonth());
									}
								}

								params.addBodyParameter("text",
										picVo.getPictureDescribe());
							} else if (5 == picVo.getTag()) {
								// Tag 5 follows the same rules as tag 4, with B08000 in place of
								// A06000 as the type that sends fund and month instead of fid.
								if (!"B08000".equals(picVo.getPictureType())) {
									params.addBodyParameter("fid",
											picVo.getProjeceId());
								}

								if ("B08000".equals(picVo.getPictureType())) {
									params.addBodyParameter("fund",
											picVo.getFund());

									if (TextUtils.isEmpty(picVo.getMonth())) {
										params.addBodyParameter("month",
												DateUtils.getCurrentMonth());
									} else {
										params.addBodyParameter("month",
												picVo.getMonth());
									}
								}

								params.addBodyParameter("text",
										picVo.getPictureDescribe());
							} else {
								// Any other tag picks fid by its value: 2 sends villagerfId, 1 or
								// 6 send householdhfId, and any other value, such as 3, sends
								// memberId with householdhfId as other and annual as name.
								if (picVo.getTag() == 2) {
									
									params.addBodyParameter("fid",
											picVo.getVillagerfId());
								} else if (picVo.getTag() == 1
										|| picVo.getTag() == 6) {
									params.addBodyParameter("fid",
											picVo.getHouseholdhfId());
								} else {
									params.addBodyParameter("fid",
											picVo.getMemberId());
									params.addBodyParameter("other",
											picVo.getHouseholdhfId());
									params.addBodyParameter("name",
											picVo.getAnnual());
								
								}

								// B04000 sends the description as content plus person; every other
								// type in this branch sends it as text.
								if ("B04000".equals(picVo.getPictureType())) {
									params.addBodyParameter("content",
											picVo.getPictureDescribe());

									params.addBodyParameter("person",
											picVo.getPerson());
								} else {
									params.addBodyParameter("text",
											picVo.getPictureDescribe());

								}

							}
							AspLog.d("su", "parame--->" + params.toString());
							// The parser holds the row so that, once the response arrives, it
							// knows which file path to clear. One parser and one HttpCaller are
							// created per row.
							UploadPicParser parser = new UploadPicParser(
									HelpPoorApplication.getAppContext(), picVo);
							HttpCaller cal = new HttpCaller();
							cal.sendSyncRequest(
									HelpPoorApplication.getAppContext(), url,
									params, parser,
									new DataLoader.OnLoadEvent() {

										@Override
										public void onLoadStarting(
												String sourceuri, String reqid) {

										}

										@Override
										public void onLoadCompleted(
												String sourceuri, String reqid) {
											try {
											 // UploadPicParser removes the row and file once the
											 // server answers result 1; a failed row stays queued.
											 Thread.currentThread();
											 // Pauses the thread running this callback for 5000 ms
											 // after each completed load. An interruption is
											 // logged and printed, and the upload result is
											 // unaffected.
											 Thread.sleep(5000);
											} catch (Exception e) {
												AspLog.e(TAG,e.getMessage());
												e.printStackTrace();
											}
										}

									});
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception thrown while building or sending any row lands here and ends the rest
			// of this pass; the rows not yet sent stay in the table for a later call.
			e.printStackTrace();
		}
	}

	/**
	 * Response parser bound to one queued row; it reads nothing from the enclosing UploadManager.
	 */
	private class UploadPicParser extends JsonBaseParser {
		private UploadpicVO picVo;
		private Context context;

		public UploadPicParser(Context context, UploadpicVO picVo) {
			super(context);
			this.picVo = picVo;
			this.context = context;
		}


		@Override
		protected boolean parseJsonData(JsonObjectReader in, String dataVersion,
				boolean append) throws UniformErrorException {
			// The response body is read into a CommonParseResult. Only result 1 counts as success,
			// and a null reader leaves everything in place.
			CommonParseResult result = new CommonParseResult();
			if (in != null) {
				try {
					in.readObject(result);
					if (result.getResult() == 1) {
						DbUtils db = DbUtils.create(context);
						// Matching by file path rather than by id removes every row queued for the
						// same image; for example, two rows pointing at one path are both deleted
						// after one successful upload.
						Selector selector = Selector.from(UploadpicVO.class)
								.where("file", "=", picVo.getFile());
						List<UploadpicVO> list = db.findAll(selector);
						if (list != null && list.size() > 0) {
							// The loop variable shadows the picVo field, so each matched row from
							// the query is checked and deleted here, not the field itself.
							for (UploadpicVO picVo : list) {
								if (!TextUtils.isEmpty(picVo.getFile())) {
									File file = new File(picVo.getFile());
									// The file is deleted before its row. A row is removed even if
									// its file is already gone, but a matched row with an empty
									// path is kept.
									if (file.exists()) {
										file.delete();
									}
									db.delete(picVo);
								}
							}
						}
					}else{
						AspLog.i("UploadPicParser", "UploadPicParser error = " + result.getResult());
					}
				} catch (IOException e) {
					// Failures while reading or deleting are only printed, so a row whose delete
					// failed stays and can be sent again.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returns false whatever the response said.
			return false;
		}
	}

}
