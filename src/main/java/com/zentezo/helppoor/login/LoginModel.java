/*
 * Sends a login request and reports its result back through a listener. login builds a JSON body
 * with the user name, a salted password value, device numbers, a timestamp and the app version,
 * then sends it with LoginDataParser. The parser reads the response into a LoginInfo, saves the
 * token on success, and posts a message to the static handler. The handler stores the LoginInfo
 * through LoginUtil and calls onSuccess, or calls onFail. The context, the listener and the
 * handler are static, so the most recently set listener receives every result.
 */
package com.zentezo.helppoor.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.http.HttpCaller;
import com.zentezo.helppoor.common.http.RequestParams;
import com.zentezo.helppoor.login.vo.LoginInfo;
import com.zentezo.helppoor.utils.AppUtils;
import com.zentezo.helppoor.utils.DeviceUtils;
import com.zentezo.helppoor.utils.MD5CodeGenerator;
import com.zentezo.helppoor.utils.SPUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;
import elmero.util.AspLog;

public class LoginModel {

    private static final String TAG = "LoginModel";
    /**
     * Both fields are static and shared by every instance. Each constructor or setListener call
     * replaces them for all pending requests.
     */
    private static Context mContext = null;
    private static LoginListener mLoginListener;
    /**
     * Listed in request-body order; buildFormData pairs values with these names by position.
     */
    private static String[] PARAM_NAME = {
            "requestId",// 请求id
            "un", //用户名
            "pw", //密码
            "imsi", //手机imsi号
            "mobile",//手机号码
            "timestamp",// 时间戳
            "version"//软件版本号
    };

    private static String RESULT_KEY = "isSuccess";
    private static String RESULT_OBJECT_KEY = "LoginResult";

    /**
     * The only message code the handler acts on; messages with any other code are ignored.
     */
    private static int WHAT = 0x4838;

    public LoginModel(Context context) {
        // The application context is stored, not the passed activity, because this static field
        // outlives any single screen.
        mContext = context.getApplicationContext();
    }

    public void setListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    /**
     * Nothing is returned. The outcome arrives only through LoginDataParser, the handler and the
     * LoginListener set beforehand.
     */
    public void login(String userName, String password) {
        Timestamp mTime = new Timestamp(System.currentTimeMillis());
        // One Timestamp is formatted for both pw and timestamp, so the two carry the same 14-digit
        // yyyyMMddHHmmss string.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestId", URLConfig.generateRequestID());
            jsonObject.put("un", userName);
            // pw is the generated value of the password, followed by the generated value of a
            // fixed prefix joined with that formatted time.
            jsonObject.put("pw", MD5CodeGenerator.generate(password)+MD5CodeGenerator.generate("LOGIN_SALT_PLACEHOLDER" + df.format(mTime)));
            jsonObject.put("imsi", DeviceUtils.getInstance(mContext).getDeviceInfo().getImsi());
            jsonObject.put("mobile", DeviceUtils.getInstance(mContext).getDeviceInfo().getTel());
            jsonObject.put("timestamp", df.format(mTime));
            jsonObject.put("version", AppUtils.getVersionCode(mContext)+"");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpCaller caller = new HttpCaller();
        LoginDataParser parser = new LoginDataParser(mContext);
        if (jsonObject != null){
            caller.sendSyncRequest(mContext, URLConfig.URL_LOGIN_IN, jsonObject, parser);
        }

    }

    private RequestParams buildFormData(String[] parameter_value) {
        RequestParams params = new RequestParams();
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();

        // Passing more than seven values runs past PARAM_NAME and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameter_value.length; i++) {
            NameValuePair nameValuePair = new BasicNameValuePair(PARAM_NAME[i], parameter_value[i]);
            nameValuePairList.add(nameValuePair);
        }
        params.addBodyParameter(nameValuePairList);
        return params;
    }

    static class LoginDataParser extends JsonBaseParser {

        public LoginDataParser (Context context){
            super(context) ;
        }

        @Override
        protected boolean parseJsonData(JsonObjectReader reader, String failreason, boolean fromcache)
            throws UniformErrorException
        {
            AspLog.i(TAG, "LoginModel======>parseJsonData start");
            // Created empty and filled by readObject from the response body.
            LoginInfo loginResult = new LoginInfo();
            if (reader != null) {
                Log.i(TAG, "login get success");
                try {
                    reader.readObject(loginResult);
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    msg.what = WHAT;
                    // A result of 1 means success. The token is saved under "key_sp_login_tk",
                    // where LoginUtil.getLoginInfo later looks it up.
                    if (loginResult.getResult() == 1) {
                        bundle.putBoolean(RESULT_KEY, true);
                        bundle.putSerializable(RESULT_OBJECT_KEY, loginResult);
                        // 保存用户登录的tk
                        SPUtils.put(mContext, "key_sp_login_tk", loginResult.getTk());
                    } else {
                        bundle.putBoolean(RESULT_KEY, false);
                        // The failed LoginInfo is still attached so the handler can pass its msg
                        // to onFail.
                        bundle.putSerializable(RESULT_OBJECT_KEY, loginResult);
                    }
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    AspLog.e(TAG, "LoginModel======>" + e.getMessage());
                    e.printStackTrace();
                    // The empty message has no data, so the handler's else branch reads getMsg on
                    // a null LoginInfo. That throws, and the catch reports the generic failure
                    // text.
                    handler.sendEmptyMessage(WHAT);
                } catch (Exception e) {
                    AspLog.e(TAG, "LoginModel======>" + e.getMessage());
                    e.printStackTrace();
                    handler.sendEmptyMessage(WHAT);
                }
            } else {
                handler.sendEmptyMessage(WHAT);
            }
            AspLog.i(TAG, "LoginModel======>parseJsonData complete");
            return false;
        }
    }

    /**
     * Created without an explicit Looper, so it runs messages on the thread that first loaded this
     * class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                if (msg.what == WHAT){
                    Bundle bundle = msg.getData();
                    LoginInfo loginInfo = (LoginInfo)bundle.getSerializable(RESULT_OBJECT_KEY);
                    if (bundle.getBoolean(RESULT_KEY)){
                        // Storing the LoginInfo before onSuccess makes it available from LoginUtil
                        // as soon as the screen moves on.
                        LoginUtil.insertLoginResult2DB(loginInfo);
                        mLoginListener.onSuccess();
                    }else {
                        mLoginListener.onFail(loginInfo.getMsg());
                    }
                }
            }catch (Exception e){
                // Catches the null LoginInfo from empty messages, so every failure path still
                // reaches the listener.
                mLoginListener.onFail("登录失败，请重试。");
            }
        }
    };

    public interface LoginListener {
        public void onSuccess();

        public void onFail(String failMsg);
    }
}
