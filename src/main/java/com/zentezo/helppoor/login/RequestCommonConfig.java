/*
 * Fetches server configuration and keeps it for later requests. requestCommonConfig posts a body
 * containing only a requestId to URL_COMMON_CONFIG through DataLoader. When the parsed result is
 * 1, the API host goes into a static field, into URLConfig.BASE_URL and into SPUtils, and the
 * bnpwkey goes into SPUtils as "login_key". The getters prefer the in-memory value and otherwise
 * read the stored value, so values from an earlier run are still used after a restart.
 */
package com.zentezo.helppoor.login;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.utils.SPUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;

public class RequestCommonConfig {

    private static String CommonfigLocalhost ;

    private static String bnpwKey ;

    public static void requestCommonConfig(){
        JSONObject jsonObject = new JSONObject();
        HttpEntity entity = null;
        try {
            jsonObject.put("requestId", URLConfig.generateRequestID());
            // If building the entity throws, the exception is only printed and loadUrl is still
            // called with the null entity.
            entity = new StringEntity(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataLoader mDataLoader = DataLoader.getDefault(HelpPoorApplication.getAppContext());
        mDataLoader.loadUrl(URLConfig.URL_COMMON_CONFIG, entity,new DefaultHttpHeaderMaker(HelpPoorApplication.getAppContext()),
                new JsonBaseParser(HelpPoorApplication.getAppContext()) {
                    @Override
                    protected boolean parseJsonData(JsonObjectReader jsonObjectReader, String failreason, boolean fromcache) throws UniformErrorException {
                        // Nothing is stored when the reader is null.
                        if (jsonObjectReader != null) {
                            CommonConfigEntity configEntity = new CommonConfigEntity();
                            try {
                                jsonObjectReader.readObject(configEntity);
                                // Any result other than 1 leaves earlier stored values unchanged,
                                // so the getters keep returning them.
                                if (configEntity.getResult() == 1) {
                                    CommonfigLocalhost = configEntity.getApihost();
                                    // Replaces URLConfig.BASE_URL for any code that reads it after
                                    // this response.
                                    URLConfig.BASE_URL = configEntity.getApihost();
                                    SPUtils.put(HelpPoorApplication.getAppContext() ,"CommonfigLocalhost", configEntity.getApihost());
                                    SPUtils.put(HelpPoorApplication.getAppContext() ,"login_key", configEntity.getBnpwkey());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                }
                );
    }
    public static String getCommonfigLocalhost() {
        // The static field is set only by a successful response in this process. Otherwise the
        // stored value is returned, or "" if none was ever saved.
        if(CommonfigLocalhost != null){
            return CommonfigLocalhost;
        }

        return (String) SPUtils.get( HelpPoorApplication.getAppContext(), "CommonfigLocalhost", "");
    }

    public static String getBnpwKey() {
        if(bnpwKey!= null){
            return bnpwKey;
        }
        // Falls back to the value stored under "login_key", or "" if no response has stored one.
        return (String) SPUtils.get( HelpPoorApplication.getAppContext(), "login_key", "");
    }

    /**
     * Filled by jsonObjectReader.readObject from the configuration response; only result, apihost
     * and bnpwkey are used.
     */
    public static class CommonConfigEntity {
        /** 服务器返回结果代码 */
        private int result;
        /** 服务器返回的错误描述 */
        private String msg;

        /** APIHost*/
        private String apihost;
        /**登录key*/
        private String bnpwkey;

        private String requestId;

        public CommonConfigEntity() {
        }

        public String getBnpwkey() {
            return bnpwkey;
        }

        public void setBnpwkey(String bnpwkey) {
            this.bnpwkey = bnpwkey;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getApihost() {
            return apihost;
        }

        public void setApihost(String apihost) {
            this.apihost = apihost;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
    }
}
