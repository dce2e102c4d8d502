/*
 * Backs the feedback screen: a fixed three-row list (question, photo gathering, bottom bar) plus
 * the photo-picking flow behind it. A LocalImageLoader.PICK_PHOTO result is filtered to existing
 * files and passed to LocalImageLoader for compression; on success a background task turns the
 * images into PhotoVO entries and posts them to the handler, which dismisses the progress dialog
 * and broadcasts an UpdatePhotoEvent. UpdateBackEvent is posted true at construction and false on
 * destroy, and a FinishFactoryEvent subscription is registered for the main thread.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.common.takephoto.app.TakePhoto;
import com.zentezo.helppoor.common.takephoto.compress.CompressImage;
import com.zentezo.helppoor.common.takephoto.model.TImage;
import com.zentezo.helppoor.common.takephoto.model.TResult;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.event.UpdateBackEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.uiitem.FeedbackGatherBottom;
import com.zentezo.helppoor.uiitem.FeedbackGatherItemData;
import com.zentezo.helppoor.uiitem.FeedbackQuestionItem;
import com.zentezo.helppoor.utils.LocalImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import elmero.eventbus.EventBus;
import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.ToastUtil;

public class FeedbackFactory extends AbstractMemListDataFactory {
    private static String TAG = FeedbackFactory.class.toString();
    private ProgressDialog mProgressDialog;
    /**
     * Created in initView and bound to the looper of the thread that constructs the factory; every
     * compression outcome comes back through it.
     */
    private Handler handler;
    private TakePhoto takePhoto;
    /**
     * Add-photo placeholder image, decoded once in initView and passed to the gathering row.
     */
    private Bitmap defaultBitMap;

    /**
     * defaultBitMap and handler are only assigned in initView, called here before the event
     * subscription is set up.
     */
    public FeedbackFactory(Activity callerActivity, Collection lobjList) {
        super(callerActivity, lobjList);
        initView();
        initEventBus();
    }

    @Override
    public List<AbstractListItemData> readItems() {
        // Always the same three rows in this order; nothing here depends on loaded data.
        List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();

        datalist.add(new FeedbackQuestionItem(mCallerActivity));
        datalist.add(new FeedbackGatherItemData(mCallerActivity, takePhoto, defaultBitMap));
        datalist.add(new FeedbackGatherBottom(mCallerActivity));

        return datalist;
    }

    private void initView() {
        ((ListBrowserActivity) mCallerActivity).getAbsListView().setVerticalScrollBarEnabled(false);// 取消滚动条

        defaultBitMap = BitmapFactory.decodeResource(mCallerActivity.getResources(), R.drawable.gather_gv_add);


        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cases 1 and 2 both dismiss the progress dialog and forward a photo list, and
                // case 3 dismisses it and shows a failure toast; compression success arrives as 2
                // and failure as 3.
                switch (msg.what) {
                    case 1:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (msg.obj != null) {
                            ArrayList<PhotoVO> imageCacheList = (ArrayList<PhotoVO>) msg.obj;
                            updatePhotoData(imageCacheList);
                        }
                        break;

                    case 2:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (msg.obj != null) {
                            ArrayList<PhotoVO> imageCacheList = (ArrayList<PhotoVO>) msg.obj;
                            updatePhotoData(imageCacheList);
                        }
                        break;

                    case 3:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        ToastUtil.showToast(mCallerActivity, "图片处理失败！");
                        break;

                }
            }
        };

        EventBus.postEvent(new UpdateBackEvent(true));
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Posts false to pair with the UpdateBackEvent(true) from initView, then an
        // UpdatePhotoEvent with no image list set.
        EventBus.postEvent(new UpdateBackEvent(false));

        UpdatePhotoEvent event = new UpdatePhotoEvent();
        ManagedEventBus.postEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == LocalImageLoader.PICK_PHOTO) {
                if (resultCode == Activity.RESULT_OK) {
                    // The dialog is shown before compression starts and is dismissed by the
                    // handler on a what=2 or what=3 message, or right away when the pick returned
                    // nothing.
                    mProgressDialog = new ProgressDialog(mCallerActivity, "处理图片中...");
                    mProgressDialog.show();

                    ArrayList<String> list = data.getStringArrayListExtra("picker_result");
                    if (list == null || list.isEmpty()) {
                        mProgressDialog.dismiss();
                        return;
                    }
                    ArrayList<TImage> images = new ArrayList<TImage>();
                    // Paths whose file does not exist are dropped; three picked paths with one
                    // missing file yield two TImage entries.
                    for (int i = 0; i < list.size(); i++) {
                        String path = list.get(i);
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            TImage imgVo = TImage.of(path);
                            images.add(imgVo);
                        }
                    }

                    TResult result = TResult.of(images);
                    LocalImageLoader.getInstance().compress(result, handler, compressListener);
                }
            }
        } catch (Exception e) {
            // Any exception in this flow is printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Field initializer, so it is assigned before the constructor body runs and is ready whenever
     * onActivityResult starts compression.
     */
    CompressImage.CompressListener compressListener = new CompressImage.CompressListener() {
        @Override
        public void onCompressSuccess(final ArrayList<TImage> images) {
            // Building the PhotoVO entries runs on the app executor; the list returns to the
            // handler's thread as a what=2 message.
            HelpPoorApplication.appThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<PhotoVO> imageCacheList = LocalImageLoader.createPhotoList(images, "");
                    Message mes = new Message();
                    mes.what = 2;
                    mes.obj = imageCacheList;
                    if (handler != null) {
                        handler.sendMessage(mes);
                    }
                }
            });
        }

        @Override
        public void onCompressFailed(ArrayList<TImage> images, String msg) {
            // Failure skips the executor and signals what=3 straight to the handler.
            final Message mes = new Message();
            mes.what = 3;
            if (handler != null) {
                handler.sendMessage(mes);
            }
        }
    };


    @Override
    public PageInfo getPageInfo() {
        return null;
    }

    private void updatePhotoData(ArrayList<PhotoVO> imageCacheList) {
        UpdatePhotoEvent event = new UpdatePhotoEvent();
        // A null or empty list posts nothing.
        if (imageCacheList != null && !imageCacheList.isEmpty()) {
            event.setImageCacheList(imageCacheList);
            ManagedEventBus.postEvent(event);
        }
    }

    private void initEventBus() {
        // FinishFactoryEvent is delivered on the main thread to an UploadAndFinishFactoryCallback
        // built for this activity.
        new ManagedEventBus(mCallerActivity).subscribeEvent(this, FinishFactoryEvent.class,
                EventThread.MAIN_THREAD, new UploadAndFinishFactoryCallback(mCallerActivity));
    }

}
