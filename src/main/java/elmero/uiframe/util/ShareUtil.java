/*
 * Routes share requests to WX, QQ or the SMS composer, chosen by the TYPE_SHARE2* constants. The
 * public entry points (shareUrl, shareUrlWithIcon, shareText, shareMusic, shareVideo, shareImage)
 * switch on shareType and forward to per-target builders; a type a switch does not list has no
 * effect. The WX builders prepare a SendMessageToWX.Req and load a 96x96 thumbnail through
 * BitmapLoader, and WXBitmapEventListener attaches the compressed thumb and calls share2WX once
 * the image arrives. The QQ builders fill a Bundle and call share2QQ, which checks that a QQ
 * package is installed and posts the SDK call to the Activity's UI thread, where QQUiListener
 * shows the outcome as a toast. The WX and QQ API objects are created lazily and kept in static
 * fields.
 */
package elmero.uiframe.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;

import elmero.imageloader.BitmapLoader;
import elmero.uiframe.activity.ShareActivity;
import elmero.uiframe.proto.ShareInfo;
import elmero.util.AspLog;
import elmero.util.Utils;

public class ShareUtil {
    /**
     * These values select the branch in each share* switch, and each method acts only on the types
     * its own switch lists.
     */
    public static final int TYPE_SHARE2WXSCENETIMELINE = 0;     // 分享到微信朋友圈
    public static final int TYPE_SHARE2WXSCENESESSION = 1;      // 分享到微信好友
    public static final int TYPE_SHARE2QQ = 2;                  // 分享到QQ好友
    public static final int TYPE_SHARE2QQZONE = 3;              // 分享到QQ空间
    public static final int TYPE_SHARE2SMS = 4;                 // 分享给短信
    public static final int TYPE_SHARE2SINAWEIBO = 5;           // 分享到新浪微博

    private static final String TAG = "ShareUtil";

    protected static final String APP_ID_FROM_WX = "YOUR_WX_APP_ID";
    protected static final String APP_ID_FROM_QQ = "YOUR_QQ_APP_ID";
    /**
     * Passed as the desired size to BitmapLoader for every WX thumbnail, including the logo retry
     * in WXBitmapEventListener.
     */
    protected static final int WX_THUMB_MAX_WIDTH = 96;
    protected static final int WX_THUMB_MAX_HEIGHT = 96;
    /**
     * share2WX compares this against getWXAppSupportAPI() only for the timeline scene; session
     * sharing has no version gate.
     */
    protected static final int WX_TIMELINE_SUPPORTED_VERSION = 0x21020001;      // >=后才支持分享到朋友圈

    /**
     * Created on the first share2WX or share2QQ call and reused by every later share in the
     * process.
     */
    protected static IWXAPI mTencentWXAPI;
    protected static Tencent mTencentQQAPI;

    public static String getAppInWXId(){
        return APP_ID_FROM_WX;
    };
    public static String getAppInQQId(){
        return APP_ID_FROM_QQ;
    };

    /**
     * 将分享功能封装在ShareActivity中，由ShareActivity完成分享
     */
    public static void shareContent(Context context, ShareInfo shareInfo) {
        // Hands the whole ShareInfo to ShareActivity under the key share.info; the receiving
        // activity must read the same key.
        Intent intent = new Intent();
        intent.setClass(context, ShareActivity.class);
        intent.putExtra("share.info", shareInfo);
        context.startActivity(intent);
    }

    public static void shareTextToSms(Context context, String shareText) {
        Uri smsToUri = Uri.parse("smsto:");
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
        // The sms_body extra pre-fills the message text; no recipient is given, so the user picks
        // one in the composer.
        sendIntent.putExtra("sms_body", shareText);
        sendIntent.setType("vnd.android-dir/mms-sms");
        context.startActivity(sendIntent);
    }

    /**
     * share url without thumb to wxscene or QQ
     */
    public static void shareUrl(final Context context, final String shareUrl,
            final String shareTitle, final String shareDesc, final int shareType) {
        // A null icon makes the WX path use the bundled asset logo as its thumbnail, and makes the
        // QQ path add no image key.
        shareUrlWithIcon(context, shareUrl, shareTitle, null, shareDesc, shareType);
    }

    /**
     * share url/url+title/url+thumb/url+title+thumb/text+thumb to wxscene or QQ
     */
    public static void shareUrlWithIcon(final Context context, final String shareUrl,
            final String shareTitle, final String shareIconUrl, final String shareDesc,
            final int shareType) {
        // The SMS and Sina Weibo types are not listed here, so calling with them does nothing.
        switch (shareType) {
            case TYPE_SHARE2WXSCENETIMELINE:
            case TYPE_SHARE2WXSCENESESSION:
                shareUrlWithIcon2WX(context, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
                break;
            case TYPE_SHARE2QQ:
            case TYPE_SHARE2QQZONE:
                shareUrlWithIcon2QQ(context, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
                break;

        }
    }

    /**
     * share text to wxscene, QQ or sms
     */
    public static void shareText(Context context, final String shareText, final String shareIconUrl,
            final String shareDesc, final int shareType) {
        // Empty text is rejected here with a toast before any target is tried; the SMS type is
        // handled in this switch.
        if (TextUtils.isEmpty(shareText)) {
            ToastUtil.showToast(context, "参数错误");
            return;
        }

        switch (shareType) {
            case TYPE_SHARE2WXSCENETIMELINE:
            case TYPE_SHARE2WXSCENESESSION:
                shareText2WX(context, shareText, shareType);
                break;
            case TYPE_SHARE2QQ:
            case TYPE_SHARE2QQZONE:
                shareText2QQ(context, shareText, shareIconUrl, shareDesc, shareType);
                break;
            case TYPE_SHARE2SMS:
                shareTextToSms(context, shareText);
                break;

        }
    }

    /**
     * share music/music+url/music+thumb/music+url+thumb to wxscene or QQ
     */
    public static void shareMusic(Context context, String shareUrl,final String shareTitle,
            final String shareIconUrl, final String shareDesc, final int shareType) {
        // The QQ branch passes shareUrl as both the jump URL and the music URL, so one http(s)
        // address must pass both checks in shareMusic2QQ.
        switch (shareType) {
            case TYPE_SHARE2WXSCENETIMELINE:
            case TYPE_SHARE2WXSCENESESSION:
                shareMusic2WX(context, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
                break;
            case TYPE_SHARE2QQ:
            case TYPE_SHARE2QQZONE:
                shareMusic2QQ(context, shareUrl, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
                break;
        }
    }

    /**
     * share video/video+url/video+thumb/video+url+thumb to wxscene
     */
    public static void shareVideo(Context context, String shareUrl,final String shareTitle,
            final String shareIconUrl, final String shareDesc, final int shareType) {
        switch (shareType) {
            case TYPE_SHARE2WXSCENETIMELINE:
            case TYPE_SHARE2WXSCENESESSION:
                shareVideo2WX(context, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
                break;
        }
    }

    /**
     * share image to wxscene or QQ
     */
    public static void shareImage(Context context, String shareUrl,final String shareTitle,
            final String shareIconUrl, final String shareDesc, final int shareType) {
        // The WX branch shares the image found at shareIconUrl, not shareUrl; the QQ branch
        // receives every argument.
        switch (shareType) {
            case TYPE_SHARE2WXSCENETIMELINE:
            case TYPE_SHARE2WXSCENESESSION:
                shareImage2WX(context, shareIconUrl, shareType);
                break;
            case TYPE_SHARE2QQ:
            case TYPE_SHARE2QQZONE:
                shareImage2QQ(context, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
                break;
        }
    }

    //
    //QQ分享
    //
    /**
     * share url with thumb by QQ
     */
    public static void shareUrlWithIcon2QQ(Context context, String shareUrl, String shareTitle,
                    String shareIconUrl, String shareDesc, final int shareType) {
        Bundle bundle = new Bundle();
        // A title is mandatory and the target must be an http or https URL; otherwise the user
        // sees a toast and nothing is sent.
        if (TextUtils.isEmpty(shareTitle) || (!Utils.isHttpUrl(shareUrl) && !Utils.isHttpsUrl(shareUrl))) {
            ToastUtil.showToast(context, "参数错误");
            return;
        }
        // share type, 1:img-text, 2:music
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareTitle);
        bundle.putString("targetUrl", shareUrl);
        if (!TextUtils.isEmpty(shareDesc)) {
            bundle.putString("summary", shareDesc);
        }
        // remote thumb is passed by url, local thumb by file path
        if (Utils.isHttpUrl(shareIconUrl) || Utils.isHttpsUrl(shareIconUrl)) {
                bundle.putString("imageUrl", shareIconUrl);
        } else if (Utils.isFileUrl(shareIconUrl)) {
            // strip query and anchor from the local file path
            int searchPos = shareIconUrl.indexOf('?');
            String purefilepath = null;
            if (searchPos > 0) {
                purefilepath = shareIconUrl.substring("file://".length(), searchPos);
            } else {
                purefilepath = shareIconUrl.substring("file://".length());
            }

            purefilepath = Utils.stripAnchor(purefilepath);
            if (!TextUtils.isEmpty(purefilepath)) {
                bundle.putString("imageLocalUrl", purefilepath);
            }
        }

        // QQUiListener reports cancel, success or error to the user as a toast.
        IUiListener iUiListener = new QQUiListener(context);
        share2QQ(context, bundle, iUiListener, shareType);
    }

    /**
     * share text by QQ
     */
    public static void shareText2QQ(Context context, String shareText, String shareIconUrl,
                    String shareDesc, final int shareType) {
    }

    /**
     * share music + url/url + thumb/url + thumb
     */
    public static void shareMusic2QQ(Context context, String jumpUrl, String musicUrl, String shareTitle,
                    String shareIconUrl, String shareDesc, final int shareType) {
        Bundle bundle = new Bundle();

        // The jump URL and the audio URL must both be http(s), and the title must be non-empty,
        // before any bundle key is written.
        if (TextUtils.isEmpty(shareTitle) || (!Utils.isHttpUrl(jumpUrl) && !Utils.isHttpsUrl(jumpUrl))
                || (!Utils.isHttpUrl(musicUrl) && !Utils.isHttpsUrl(musicUrl))) {
            ToastUtil.showToast(context, "参数错误");
            return;
        }

        // share type, 1:img-text, 2:music
        bundle.putInt("req_type", 2);
        bundle.putString("title", shareTitle);
        // No summary or image key is set for music shares, so shareDesc and shareIconUrl have no
        // effect on this request.
        bundle.putString("targetUrl", jumpUrl);
        bundle.putString("audio_url", musicUrl);

        IUiListener iUiListener = new QQUiListener(context);
        share2QQ(context, bundle, iUiListener, shareType);
    }

    /**
     * share image by QQ
     */
    public static void shareImage2QQ(Context context, final String shareUrl, final String shareTitle,
            final String shareIconUrl, final String shareDesc,
            final int shareType) {
        // donot share image to qq
    }

    //
    // 微信分享
    //
    /**
     * share text to wx
     */
    public static void shareText2WX(Context context, String shareText, final int shareType) {
        // Unlike shareText, an empty string returns here silently, without a toast.
        if (TextUtils.isEmpty(shareText)) {
            return;
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = shareText;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The same string is used as the text object and as the message description.
        msg.description = shareText;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildWXTransaction("share_text");
        req.message = msg;
        share2WX(context, req, shareType);
    }

    /**
     * share service url to wx, for social-item icon or title+icon<br/>
     * otherwise text share to wx, for text-only share-item<br/>
     * image share to wx, for icon-only share-item
     */
    public static void shareUrlWithIcon2WX(Context context, final String shareUrl,
                    final String shareTitle, final String shareIconUrl,
                    final String shareDesc, final int shareType) {
        // Chooses by what was supplied: an http(s) page URL becomes a webpage share; otherwise a
        // non-empty title is sent as plain text; otherwise an http(s) icon is sent as an image;
        // anything else gets an error toast.
        if (Utils.isHttpUrl(shareUrl) || Utils.isHttpsUrl(shareUrl)) {
            //share service url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.description = shareDesc;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("share_webpage");
            req.message = msg;

            BitmapLoader.Size desiredSize = new BitmapLoader.Size(WX_THUMB_MAX_WIDTH, WX_THUMB_MAX_HEIGHT);
            // Sending is deferred, because the listener calls share2WX after the thumbnail loads,
            // so this method returns before anything reaches WX.
            WXBitmapEventListener listener = new WXBitmapEventListener(context, req, shareType);
            // Icons outside the schemes accepted by isShareUrl are replaced by the bundled logo,
            // so a webpage share still gets a thumbnail.
            String url = isShareUrl(shareIconUrl) ? shareIconUrl : "file:///android_asset/logo.png";
            startLoadWXImage(context, url, listener, desiredSize);
        } else if (!TextUtils.isEmpty(shareTitle)) {
            //text share
            shareText(context, shareTitle, shareIconUrl, shareDesc, shareType);
        } else if (Utils.isHttpUrl(shareIconUrl) || Utils.isHttpsUrl(shareIconUrl)) {
            shareImage(context, shareUrl, shareTitle, shareIconUrl, shareDesc, shareType);
        } else {
            //param invalid
            ToastUtil.showToast(context, "参数错误");
        }
    }

    /**
     * share music + url to wx
     */
    public static void shareMusic2WX(Context context, String shareUrl,
            final String shareTitle, final String shareIconUrl, final String shareDesc, final int shareType) {
        // A music URL that is not http(s) returns silently, with no toast.
        if (!(Utils.isHttpUrl(shareUrl) || Utils.isHttpsUrl(shareUrl))) {
            return;
        }
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = shareTitle;
        msg.description = shareDesc;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildWXTransaction("share_music");
        req.message = msg;

        BitmapLoader.Size desiredSize = new BitmapLoader.Size(WX_THUMB_MAX_WIDTH, WX_THUMB_MAX_HEIGHT);
        WXBitmapEventListener listener = new WXBitmapEventListener(context, req, shareType);
        String thumbUrl = isShareUrl(shareIconUrl) ? shareIconUrl : "file:///android_asset/logo.png";
        startLoadWXImage(context, thumbUrl, listener, desiredSize);
    }

    /**
     * share video + url to wx
     */
    public static void shareVideo2WX(Context context, String shareUrl,
                    final String shareTitle, final String shareIconUrl, final String shareDesc, final int shareType) {
        if (!(Utils.isHttpUrl(shareUrl) || Utils.isHttpsUrl(shareUrl))) {
            return;
        }

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = video;
        //title/icon
        msg.title = shareTitle;
        msg.description = shareDesc;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildWXTransaction("share_video");
        req.message = msg;

        BitmapLoader.Size desiredSize = new BitmapLoader.Size(WX_THUMB_MAX_WIDTH, WX_THUMB_MAX_HEIGHT);
        WXBitmapEventListener listener = new WXBitmapEventListener(context, req, shareType);
        // Same thumbnail rule as the webpage and music shares: any unrecognised icon falls back to
        // the bundled logo.
        String thumbUrl = isShareUrl(shareIconUrl) ? shareIconUrl : "file:///android_asset/logo.png";
        startLoadWXImage(context, thumbUrl, listener, desiredSize);
    }

    /**
     * share picture to wx
     */
    public static void shareImage2WX(Context context, String shareUrl, final int shareType) {
        // A URL that is not http(s) returns silently; otherwise the same URL is both the shared
        // image and the source of its thumbnail.
        if (!(Utils.isHttpUrl(shareUrl) || Utils.isHttpsUrl(shareUrl)))
            return;

        WXImageObject imgObj = new WXImageObject();
        imgObj.imageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildWXTransaction("share_image");
        req.message = msg;

        BitmapLoader.Size desiredSize = new BitmapLoader.Size(WX_THUMB_MAX_WIDTH, WX_THUMB_MAX_HEIGHT);
        WXBitmapEventListener listener = new WXBitmapEventListener(context, req, shareType);
        startLoadWXImage(context, shareUrl, listener, desiredSize);
    }

    /**
     * share to wx: register the app from WX, then send req to WX.
     */
    public static void share2WX(Context context, SendMessageToWX.Req req, final int shareType) {
        // registerApp runs once, when the API object is created, and not on later shares.
        if (null == mTencentWXAPI) {
            mTencentWXAPI = WXAPIFactory.createWXAPI(context, getAppInWXId());
            mTencentWXAPI.registerApp(getAppInWXId());
        }

        // Checked on every send, so a missing WX app stops each share with a toast even after the
        // deferred thumbnail load.
        if (!mTencentWXAPI.isWXAppInstalled()) {
            ToastUtil.showToast(context, "未安装微信");
            return;
        }

        // The timeline scene needs a support level of at least WX_TIMELINE_SUPPORTED_VERSION;
        // session sharing skips this check.
        if (shareType == TYPE_SHARE2WXSCENETIMELINE &&
                mTencentWXAPI.getWXAppSupportAPI() < WX_TIMELINE_SUPPORTED_VERSION) {
            ToastUtil.showToast(context, "微信版本过低");
            return;
        }

        // Every type other than SESSION, including timeline, maps to the timeline scene.
        if (shareType == TYPE_SHARE2WXSCENESESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // A false return from sendReq only triggers a toast; there is no retry.
        boolean ret = mTencentWXAPI.sendReq(req);
        if (!ret) {
            ToastUtil.showToast(context, "发送失败");
        }
    }

    /**
     * Schemes accepted as a WX thumbnail source: asset, raw, file, http and https.
     */
    protected static boolean isShareUrl(String url) {
        return Utils.isAssetUrl(url) || Utils.isRawUrl(url) || Utils.isFileUrl(url)
                || Utils.isHttpUrl(url) || Utils.isHttpsUrl(url);
    }

    /**
     * Yields the prefix, an underscore and the current epoch milliseconds, e.g. share_text_
     * followed by that number; a null prefix gives the bare number, and two calls in the same
     * millisecond produce equal strings.
     */
    protected static String buildWXTransaction(String prifix) {
        return null == prifix ?
                String.valueOf(System.currentTimeMillis()) :
                prifix + "_" + System.currentTimeMillis();
    }

    /**
     * format thumb suitable for WX.send<br/>
     * <p/>
     * wxBmpToByteArray lowers the JPEG quality until the thumb is less than 32k or quality runs out;
     * checkWXShareString cuts a string to the given length (title <=512, description <=1024)
     */
    protected static byte[] wxBmpToByteArray(Bitmap bmp, boolean needRecycle) {
        byte[] result = null;
        // Quality steps through 100, 80, 60, 40 and 20. The loop stops once the JPEG is under
        // 32768 bytes, or after the quality-20 attempt drops quality to 0, so at most five
        // compressions run and the result can still be 32K or more.
        int quality = 100;
        do {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
            result = output.toByteArray();
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            quality -= 20;
        } while (null != result && result.length >= 32768 && quality > 0);

        // After recycling, the caller must not draw or reuse bmp.
        if (needRecycle) {
            bmp.recycle();
        }
        return result;
    }

    protected static String checkWXShareString(String str, int limit) {
        String result = str;
        // Cuts by char count, not bytes: a 600-char title keeps its first 512 chars, while null
        // and shorter strings pass through unchanged.
        if (null != str && str.length() > limit) {
            result = str.substring(0, limit);
        }
        return result;
    }

    protected static void startLoadWXImage(Context context, final String iconUrl,
                    BitmapLoader.BitmapEventListener bitmapEventListener, BitmapLoader.Size desiredSize) {
        // Loads from cache or network and reports back through the listener's begin, success and
        // fail callbacks; the first argument is passed as null.
        BitmapLoader.getInstance(context).startLoaderFromCacheOrServer(null, iconUrl,
                bitmapEventListener, desiredSize);
    }

    /**
     * share to QQ
     *
     * @param context
     * @param bundle
     * @param iUiListener
     * @param type ShareUtil.TYPE_SHARE2QQ, ShareUtil.TYPE_SHARE2QQZONE
     */
    public static void share2QQ(Context context, final Bundle bundle, final IUiListener iUiListener,
                    final int type) {

        // When context is not an Activity, act stays null and the method ends after the install
        // check, with no share and no toast.
        final Activity act = context instanceof Activity ? ((Activity) context) : null;
        if (null == mTencentQQAPI) {
            // Built from the application context, so the Activity passed in is not the context
            // handed to the stored instance.
            mTencentQQAPI = Tencent.createInstance(getAppInQQId(), context.getApplicationContext());
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo QQInfo = null;
        // The first package that resolves wins; a NameNotFoundException for a missing package is
        // swallowed and the next name is tried.
        String[] QQPkgName = new String[] { "com.tencent.mobileqq", "com.tencent.qqlite", "com.tencent.hd.qq",
                            "com.tencent.minihd.qq", "com.tencent.mobileqqi" };

        for (String packageName : QQPkgName) {
            try {
                QQInfo = pm.getPackageInfo(packageName, 0);
                if (QQInfo != null) {
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (QQInfo == null) {
            ToastUtil.showToast(context, "未安装QQ");
            return;
        }

        if (null != act) {
            // call the QQ api on the UI thread
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Types other than QQ and QQZONE reach this point but make no SDK call.
                    if (type == TYPE_SHARE2QQ) {
                        mTencentQQAPI.shareToQQ(act, bundle, iUiListener);
                    } else if (type == TYPE_SHARE2QQZONE) {
                        // extra flag 1: QQ opens the Qzone share page
                        bundle.putInt("cflag", 1);
                        mTencentQQAPI.shareToQQ(act, bundle, iUiListener);
                    }
                }
            });
        }
    }

    /**
     * Holds a fully built request until its thumbnail arrives; each WX share creates its own
     * instance, so state is not shared between shares.
     */
    public static class WXBitmapEventListener implements BitmapLoader.BitmapEventListener {
        protected Context mContext;
        protected SendMessageToWX.Req mWxSendReq;
        protected int mShareType;
        /**
         * Counts load attempts through onBitmapLoadBegin. If the loader calls it once per load,
         * the first failure retries with the bundled logo (count 1), and a second failure (count
         * 2) stops, so the share is dropped.
         */
        protected int mRetryCnt = 0;

        public WXBitmapEventListener(Context context, SendMessageToWX.Req req, int shareType) {
            mContext = context;
            mWxSendReq = req;
            mShareType = shareType;
        }

        @Override
        public void onBitmapLoadBegin(String imgUrl) {
            mRetryCnt++;
        }

        @Override
        public void onBitmapLoadSuccess(String imgUrl, Bitmap bmp, Drawable drawable) {

            // Compresses and recycles the delivered bitmap; a thumb still over 32K is only logged
            // and is sent anyway.
            byte[] bmpBuff = ShareUtil.wxBmpToByteArray(bmp, true);
            if (bmpBuff.length > 32 * 1024) {
                AspLog.d(TAG, "WX Share Image thumb large than 32K!!");
            }

            mWxSendReq.message.thumbData = bmpBuff;
            // The title and description are cut to 512 and 1024 chars just before sending, so the
            // earlier builders need not trim them.
            mWxSendReq.message.title = checkWXShareString(mWxSendReq.message.title, 512);
            mWxSendReq.message.description = checkWXShareString(mWxSendReq.message.description, 1024);
            share2WX(mContext, mWxSendReq, mShareType);
        }

        @Override
        public void onBitmapLoadFail(String imgUrl, String failReason) {
            // The retry loads the bundled logo whatever imgUrl failed, reusing this listener so
            // the same request and count carry over.
            if (mRetryCnt < 2) {
                String iconUrl = "file:///android_asset/logo.png";
                BitmapLoader.Size desiredSize = new BitmapLoader.Size(WX_THUMB_MAX_WIDTH, WX_THUMB_MAX_HEIGHT);
                startLoadWXImage(mContext, iconUrl, this, desiredSize);
            }
        }
    }

    /**
     * Each SDK callback maps to a fixed toast; the response object and the error details are not
     * inspected.
     */
    public static class QQUiListener implements IUiListener {

        protected Context mContext;

        public QQUiListener(Context context) {
            this.mContext = context;
        }

        @Override
        public void onCancel() {
            ToastUtil.showToast(mContext, "分享取消");
        }

        @Override
        public void onComplete(Object response) {
            ToastUtil.showToast(mContext, "分享成功");
        }

        @Override
        public void onError(UiError error) {
            ToastUtil.showToast(mContext, "分享失败");
        }

    }
}
