/*
 * Keeps one notification, under NF_ID, that summarises every download for a service. Callers hand
 * in the shared map from download id to a String array whose second entry is the state, third a
 * saved-flow figure and fourth a subtype. Each update method stores that map, adjusts ticker, icon
 * and flags for the item that changed, then calls updateNotifyView, which builds title and text
 * from the whole map and posts the notification, or cancels it when no entry is in the first
 * counted group. createNotification must run first, since posting and cancelling use the stored
 * service.
 */
package elmero.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import elmero.uiframe.service.NotificationProxyService;
import elmero.uiframe.util.LaunchUtil;
import elmero.util.AspLog;
import elmero.util.NotificationIDCreator;

public class DownLoadsNotification extends Notification {
    private static final String TAG = DownLoadsNotification.class
            .getSimpleName();
    public static final int NF_ID = NotificationIDCreator
            .generateNotificationID(
                    NotificationIDCreator.NTCLS_DOWNLOAD, 1000);

    private Service mService;
    /**
     * Owned by the caller and replaced on each update; it is read but never changed here.
     */
    private HashMap<Integer, String[]> mDownloadStatesMap = null;
    /**
     * Ids, as strings, of items the update methods currently treat as downloading; when it
     * empties, the flags switch from ongoing to auto-cancel.
     */
    private List<String> mDownloadingItems = new ArrayList<String>();
    
    /**
     * Creation time in milliseconds; its gap to the current time becomes the PendingIntent request
     * code.
     */
    private long mCreateTime = new Date().getTime();

    public DownLoadsNotification() {
        super();
    }

    public DownLoadsNotification(int icon, CharSequence tickerText, long when) {
        super(icon, tickerText, when);
    }

    /**
     * Returns the content title in index 0 and the content text in index 1. Example: states 0, 2,
     * 255 and 4 give first group 2, second group 1 and num 4, so the text is "2个任务正在进行,1个任务失败" and
     * the title "当前有4个下载任务...". An empty map returns an empty second entry, which makes
     * updateNotifyView post nothing.
     */
    private String[] getNotifyTitleText() {
        if (mDownloadStatesMap == null || mDownloadStatesMap.isEmpty()) {
            return new String[] {"点击查看下载任务", ""};
        }
        Set<Integer> downloadidSet = mDownloadStatesMap.keySet();
        Iterator<Integer> it = downloadidSet.iterator();
        StringBuffer titlebuffer = new StringBuffer("");
        StringBuffer contentbuffer = new StringBuffer("");
        Integer downloadid = null;
        String[] item = null;
        int state = -1;
        int num = 0;
        int[] state_num = new int[] { 0, 0, 0 };

        while (it.hasNext()) {
            downloadid = it.next();
            item = mDownloadStatesMap.get(downloadid);
            state = -1;

            try {
                // An unparseable state stays -1 and falls to default, so that item is not counted
                // at all.
                state = Integer.parseInt(item[1]);
            } catch (NumberFormatException e) {
                AspLog.e(TAG, "transform state to int error, state = "
                        + item[1]);
            }

            switch (state) {
            case 0:
            case 2:
            case 11:
                state_num[0]++;
                num++;
                break;
            case 1:
            case 3:
                num++;
                break;
            case 255:
                state_num[1]++;
                num++;
                break;
            case 4:
            case 9:
            case 12:
                num++;
                break;
            default:
                break;
            }
        }
        
        // With nothing in the first group the notification is removed and empty strings are
        // returned, so updateNotifyView stops before posting.
        if(state_num[0] <= 0){
            NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NF_ID);
            return new String[] { "", "" };
        }

        // Runs just before posting, so this icon replaces the one the calling update method set.
        icon = R.drawable.dl_icon_notify;
        String[] stateStr = new String[] { "个任务正在进行", "个任务失败" };

        for (int i = 0; i < state_num.length; i++) {
            if (state_num[i] > 0) {
                if (!TextUtils.isEmpty(titlebuffer)) {
                    titlebuffer.append(",");
                }
                titlebuffer.append(state_num[i]);
                titlebuffer.append(stateStr[i]);
            }
        }
        contentbuffer = new StringBuffer("当前有" + num + "个下载任务...");
        return new String[] { contentbuffer.toString(),
                titlebuffer.toString() };
    }

    public void createNotification(Service service) {
        mService = service;
        icon = R.anim.dl_downloading_notify;
    }

    private void updateNotifyView() {
        String[] notifyTitleText = getNotifyTitleText();
        // Any empty part means there is nothing to show; getNotifyTitleText has already cancelled
        // the notification when no download is in the first group.
        if (notifyTitleText == null || notifyTitleText.length < 2
                || TextUtils.isEmpty(notifyTitleText[0])
                || TextUtils.isEmpty(notifyTitleText[1])) {
            return;
        }
        
        AspLog.d(TAG, "notifyText is " + notifyTitleText[0] + ", "
                + notifyTitleText[1]);
        LaunchUtil launchUtil = new LaunchUtil(mService);
        Intent intent = launchUtil.getDownloadNotificationIntent();
        if (intent == null)
            return;
       
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        long currentTime = new Date().getTime();
        long interval = currentTime - mCreateTime;
        Intent pi = NotificationProxyService.getLaunchMeIntent(mService, intent, 2, true);
        // The request code is the milliseconds since creation, cast to int; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching PendingIntent.
        contentIntent = PendingIntent.getService(mService, (int)interval, pi, PendingIntent.FLAG_UPDATE_CURRENT);
        // setLatestEventInfo is gone since API 23: title and text now travel in extras, taken
        // here from a Builder's notification.
        extras.putAll(new Notification.Builder(mService).setContentTitle(notifyTitleText[0])
                .setContentText(notifyTitleText[1]).setContentIntent(contentIntent).build().extras);

        try {
            NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posts this object itself as the notification, so the ticker and flags set by the
            // update methods go out with it.
            nm.notify(NF_ID, this);
        } catch (Exception e) {
            AspLog.e(TAG, "download notify error.",e);
        }
    }

    public void updataInfo(int downloadid, String itemName, int state,
            HashMap<Integer, String[]> maps) {
        // The map is stored before anything else because getNotifyTitleText and endTicker read it.
        mDownloadStatesMap = maps;
        String downloadidStr = String.valueOf(downloadid);

        if (state == 0
                || state == 2
                || state == 9) {
           
            // A repeat report for an item already tracked as downloading only refreshes the
            // summary; the ticker and icon stay as they were.
            if (mDownloadingItems.contains(downloadidStr)) {
                updateNotifyView();
                return;
            }
            mDownloadingItems.add(downloadidStr);            
        }else{
            if(mDownloadingItems.contains(downloadidStr)){
                mDownloadingItems.remove(downloadidStr);
            }
        }
        // Plain assignment replaces all flags, then auto-cancel replaces ongoing below once no
        // item is downloading.
        this.flags = Notification.FLAG_ONGOING_EVENT;

        switch (state) {
        case 0:
        case 2:
            tickerText = "开始下载" + itemName;
            icon = R.anim.dl_downloading_notify;
            break;
        case 4:
            // State 4 falls in the else branch above, so the item has already left the list before
            // the completion ticker is set.
            endTicker(downloadid, itemName);
            break;
        case 255:
            tickerText = itemName + "下载失败";
            icon = R.drawable.dl_download_error;
            break;
        default:
            break;
        }
        if(mDownloadingItems.isEmpty()){
            this.flags = Notification.FLAG_AUTO_CANCEL;
        }

        updateNotifyView();
    }

    public void errorInfo(int downloadid, String itemName, int state,
            HashMap<Integer, String[]> maps) {
        
        String downloadidStr = String.valueOf(downloadid);
        if(mDownloadingItems.contains(downloadidStr)){
            mDownloadingItems.remove(downloadidStr);
        }
        mDownloadStatesMap = maps;
        icon = R.drawable.dl_download_error;
        tickerText = itemName + "下载失败";
        if(mDownloadingItems.isEmpty()){
            this.flags = Notification.FLAG_AUTO_CANCEL;
        }
        updateNotifyView();
    }

    public void completeInfo(int downloadid, String itemName, int state,
            HashMap<Integer, String[]> maps) {
        mDownloadStatesMap = maps;
        String downloadidStr = String.valueOf(downloadid);
        if (mDownloadingItems.contains(downloadidStr)) {
            mDownloadingItems.remove(downloadidStr);
        }
        // Needs the map stored above, since endTicker looks the item up there.
        endTicker(downloadid, itemName);
        if (mDownloadingItems.isEmpty()) {
            this.flags = Notification.FLAG_AUTO_CANCEL;
        }
        updateNotifyView();
    }

    /**
     * Removal sets no ticker or icon; it only updates the list and flags before refreshing the
     * summary.
     */
    public void removeInfo(int downloadid, HashMap<Integer, String[]> maps) {
        mDownloadStatesMap = maps;
        String downloadidStr = String.valueOf(downloadid);
        if (mDownloadingItems.contains(downloadidStr)) {
            mDownloadingItems.remove(downloadidStr);
        }
        if (mDownloadingItems.isEmpty()) {
            this.flags = Notification.FLAG_AUTO_CANCEL;
        }
        updateNotifyView();
    }

    private void endTicker(int downloadid, String itemName) {
        float flow = 0;
        int resSubType = 0;
        // The int id autoboxes to an Integer key, matching the map's key type; ids absent from the
        // map, or arrays shorter than four, get the plain completion ticker.
        String[] item = mDownloadStatesMap.get(downloadid);
        if (item != null && item.length >= 4) {
            try {
                flow = Float.parseFloat(item[2]);
                // If the subtype fails to parse after the flow parsed, flow keeps its parsed value
                // and the subtype stays 0.
                resSubType = Integer.parseInt(item[3]);
            } catch (NumberFormatException e) {
                AspLog.e(TAG, "parse error, flow = " + item[2]
                        + ", resSubType = " + item[3], e);
            }
            AspLog.d(TAG, itemName + " download over, saveflow = " + flow
                    + ", resSubType = " + resSubType);
            // Example: item[2] "1.5" and item[3] "3" give the ticker ending in "节约1.5M流量"; a flow
            // of 0 or a different subtype gives the plain completion ticker.
            if (resSubType == 3
                    && Float.compare(flow, 0) > 0) {
                tickerText = itemName + "下载完成，节约" + flow + "M流量";
            } else {
                tickerText = itemName + "下载完成";
            }
            icon = R.anim.dl_downloaded_notify;
        } else {
            tickerText = itemName + "下载完成";
            icon = R.anim.dl_downloaded_notify;
        }
    }
}
