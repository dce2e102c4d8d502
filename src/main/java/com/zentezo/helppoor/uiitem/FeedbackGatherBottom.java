/*
 * The submit row at the bottom of the feedback form. updateView wires the upload button and
 * subscribes to FeedbackTextEvent and FeedbackPhotoEvent, which cache the latest text and photo
 * file posted by other parts of the form. A click checks the text length, network state and the
 * canSend flag, then uploadFeedBack sends a multipart request with the request id, tk, text and
 * optional photo. UploadFeedBackParser reads the reply: on result 1 it toasts success, posts clean
 * events and deletes the photo file; on result 0 it toasts the server message. In every case it
 * sets canSend back to true.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.http.HttpCaller;
import com.zentezo.helppoor.common.http.RequestParams;
import com.zentezo.helppoor.common.parse.CommonParseResult;
import com.zentezo.helppoor.event.CleanPhotoEvent;
import com.zentezo.helppoor.event.CleanTextEvent;
import com.zentezo.helppoor.event.FeedbackPhotoEvent;
import com.zentezo.helppoor.event.FeedbackTextEvent;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.utils.NetworkUtils;

import java.io.File;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.ToastUtil;

public class FeedbackGatherBottom extends AbstractListItemData implements View.OnClickListener {
    /**
     * Serves as inflater source, toast context, event bus owner and parser context.
     */
    Activity mActivity;

    private Button uploadBtn;
    /**
     * Latest text received through FeedbackTextEvent; null until the first event.
     */
    String mQuestion;  //反馈内容

    /**
     * Latest photo received through FeedbackPhotoEvent; it may be null or point to a missing file.
     */
    File mPhoto;
    ManagedEventBus managedEventBus;
    /**
     * Guards against a second submit while a request is pending.
     */
    boolean canSend = true;

    public FeedbackGatherBottom(Activity activity){
        mActivity = activity;
        managedEventBus = new ManagedEventBus(activity);
    }

    @Override
    public View getView(int index, ViewGroup viewGroup) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.feedback_item_submit, viewGroup, false);
        updateView(v, index, viewGroup);
        return v;
    }

    @Override
    public void updateView(View v, int position, ViewGroup parent) {
        uploadBtn = (Button) v.findViewById(R.id.upload_btn);
        uploadBtn.setOnClickListener(this);
        // These callbacks only store the delivered values on the main thread; nothing is sent
        // until the button is clicked.
        managedEventBus.subscribeEvent(mActivity, FeedbackTextEvent.class, EventThread.MAIN_THREAD,
                new ObserverCallback() {
            @Override
            public void handleBusEvent(Object o, Object o1) {
                FeedbackTextEvent temp = (FeedbackTextEvent) o1;
                mQuestion = temp.text;
            }
        });
        managedEventBus.subscribeEvent(mActivity, FeedbackPhotoEvent.class, EventThread.MAIN_THREAD,
                new ObserverCallback() {
            @Override
            public void handleBusEvent(Object o, Object o1) {
                FeedbackPhotoEvent temp = (FeedbackPhotoEvent) o1;
                mPhoto = temp.file;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Null or fewer than two characters is rejected, so "a" is blocked and "ab" passes.
        if(mQuestion == null || mQuestion.length() < 2){
            ToastUtil.showToast(mActivity, "反馈问题或建议不能少于两个字！");
            return;
        }

        // A pending send also ends here and shows the same no-network message.
        if(!NetworkUtils.isNetworkAvailable(mActivity)|| !canSend){
            ToastUtil.showToast(mActivity, "当前没有网络，请开启网络再提交！");
            return;
        }
        // Sending is blocked until the parser, or the no-token return in uploadFeedBack, sets
        // canSend back to true. This prevents double submits from repeated clicks.
        canSend = false;
        ToastUtil.showToast(mActivity, "正在发送反馈信息...");
        uploadFeedBack();
    }

    private void uploadFeedBack(){
        //发送网络请求
        String tk = LoginUtil.getLoginInfo().getTk();
        // With no tk, the flag is released and the method returns without any further toast, after
        // the "sending" toast was already shown.
        if(tk == null) {
            canSend = true;
            return;
        }
        HttpCaller connect = new HttpCaller();
        UploadFeedBackParser parser = new UploadFeedBackParser(mActivity);
        RequestParams params = new RequestParams("UTF-8");
        // A fresh request id is generated for every submit.
        params.addBodyParameter("requestId", URLConfig.generateRequestID());
        params.addBodyParameter("tk", tk);
        params.addBodyParameter("text", mQuestion);
        // The photo is attached only if the file still exists, so a file deleted after an earlier
        // success is not sent again.
        if(mPhoto != null && mPhoto.exists())
            params.addBodyParameter("file", mPhoto);
        // The multipart entity is built after all parameters are added, so the body includes them.
        params.setBodyEntity(params.getMultiPartEntity());
        connect.sendSyncRequest(mActivity, URLConfig.URL_FEEDBACK, params, parser );
    }

    private class UploadFeedBackParser extends JsonBaseParser {
        public UploadFeedBackParser(Context context) {
            super(context);
        }

        @Override
        protected boolean parseJsonData(JsonObjectReader jsonObjectReader, String s, boolean b) throws UniformErrorException {
            // Final so the failure Runnable below can read the message.
            final CommonParseResult info = new CommonParseResult();
            if(jsonObjectReader !=null) {
                try {
                    jsonObjectReader.readObject(info);
                    //成功后进行相应操作
                    if(info.getResult() == 1){
                        ToastUtil.showToast(mActivity, "反馈成功");
                        // On success, CleanPhotoEvent and CleanTextEvent are posted with true for
                        // their listeners.
                        ManagedEventBus.postEvent(new CleanPhotoEvent(true));
                        ManagedEventBus.postEvent(new CleanTextEvent(true));
                        if(mPhoto != null && mPhoto .exists()){
                            // The uploaded photo file is removed from disk only after a success
                            // reply.
                            mPhoto.delete();
                        }
                    }else if(info.getResult() == 0 && mActivity != null){
                        // The failure toast is posted to the UI thread and shows the message
                        // returned by the server.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(mActivity, "反馈失败,"+info.getMsg());
                            }
                        });
                    }

                } catch (Exception e) {
                    // Parse errors are only printed; control still reaches the flag reset below.
                    e.printStackTrace();
                }
            }
            // Runs for success, failure, a parse error and a null reader alike, so a new submit is
            // always allowed once a reply is handled.
            canSend = true;
            return false;
        }
    }
}
