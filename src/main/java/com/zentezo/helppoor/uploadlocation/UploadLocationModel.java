/*
 * Sends a village's or household's coordinates to the location upload URL and reports the outcome
 * to one listener. uploadLocationInfo builds a JSON body and hands it to DataLoader with an
 * UploadDataParser. The parser turns the response into a Message on the static handler, and
 * handleMessage then calls onSuccess or onFail. The listener, context and handler are all static,
 * so every instance shares them, and the latest setListener or constructor call replaces the
 * earlier value.
 */
package com.zentezo.helppoor.uploadlocation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.parse.CommonParseResult;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;
import elmero.util.AspLog;

public class UploadLocationModel {
	private static final String TAG = "UploadLocationModel";
	/**
	 * handleMessage reads this without a null check, so it must be set before any response is
	 * delivered.
	 */
	public static UploadLocationListener listener;

	public static int UPLOAD_TYPE_VILLAGE = 0;
	public static int UPLOAD_TYPE_HOUSEHODE = 1;

	public static final int POSITION_CAN_EDIT = 0;
	public static final int POSITION_NO_CAN_EDIT = 1;

	private static Context mContext;

	private static int WHAT = 18489;
	private static String JUDGE_KEY = "isSuccess";

	/**
	 * Created in the static initializer without a looper argument, so messages are handled on the
	 * thread that first initialized this class. The bundle's isSuccess flag picks the callback,
	 * and a missing flag reads as false.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT) {
				Bundle b = msg.getData();
				if (b.getBoolean(JUDGE_KEY)) {
					listener.onSuccess();
				} else {
					listener.onFail(b.getString("errmsg"));
				}
			}
		}
	};

	public void setListener(UploadLocationListener listener) {
		UploadLocationModel.listener = listener;
	}

	public void uploadLocationInfo(LocationInfo info, int positionType) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("requestId", URLConfig.generateRequestID());
			obj.put("tk", LoginUtil.getLoginInfo().getTk());
			obj.put("area_code", "");
			// Only 0 sends the id as country_id; any other type, not just 1, sends it as
			// residence_id.
			if (positionType == UPLOAD_TYPE_VILLAGE) {
				obj.put("country_id", info.getOwenerId());
			} else {
				obj.put("residence_id", info.getOwenerId());
			}
			obj.put("latitude", info.getLatitude());
			obj.put("longitude", info.getLongitude());

			HttpEntity entity = new StringEntity(obj.toString(), "UTF-8");
			UploadDataParser parser = new UploadDataParser(mContext);
			DataLoader loader = DataLoader.getDefault(mContext);

			loader.setConnectionTimeout(15000);
			loader.loadUrl(URLConfig.URL_LOCATION_UPLOAD, entity, new DefaultHttpHeaderMaker(mContext), parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public UploadLocationModel(Context mContext) {
		// Keeps the application context rather than the caller's, because the static field
		// outlives any one screen.
		UploadLocationModel.mContext = mContext.getApplicationContext();
	}

	static class UploadDataParser extends JsonBaseParser {

		public UploadDataParser(Context context) {
			super(context);
		}

		@Override
		protected boolean parseJsonData(JsonObjectReader reader, String failreason, boolean fromcache) throws UniformErrorException {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.what = WHAT;

			CommonParseResult info = new CommonParseResult();

			// Only a null failreason reaches the parse branch. If the reader is null in that
			// branch, no message is sent at all.
			if (failreason == null && TextUtils.isEmpty(failreason)) {
				if (reader != null) {
					Log.i(TAG, "UploadLocationModel get success");
					try {
						reader.readObject(info);
						// A result of 1 counts as success; any other value sends the fixed failure
						// text.
						if (info.getResult() == 1) {
							bundle.putBoolean(JUDGE_KEY, true);
						} else {
							bundle.putBoolean(JUDGE_KEY, false);
							bundle.putString("errmsg", "上传失败");
						}
					} catch (IOException e) {
						AspLog.e(TAG, "LoginModel======>" + e.getMessage());
						bundle.putBoolean(JUDGE_KEY, false);
						bundle.putString("errmsg", "上传失败");
					} catch (Exception e) {
						AspLog.e(TAG, "LoginModel======>" + e.getMessage());
						e.printStackTrace();
					} finally {
						// Sending in finally means every parse attempt with a reader posts exactly
						// one message.
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			} else {
				bundle.putBoolean(JUDGE_KEY, false);
				bundle.putString("errmsg", "上传失败");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			AspLog.i(TAG, "UploadLocationModel======>parseJsonData complete");
			return false;
		}
	}

	public interface UploadLocationListener {
		public void onLocationNull();

		public void onSuccess();

		public void onFail(String errmsg);
	}
}
