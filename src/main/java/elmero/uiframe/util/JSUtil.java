/*
 * Bridges a web page and the browser activity that hosts it. Page script calls showExtraMenu with
 * three parallel arrays, which are turned into menu item data and handed to the activity as its
 * context menu items. The activity and the WebView are held from construction. Other public
 * methods let native code set a two-slot menu, copy text to the clipboard through the activity, or
 * send a fixed sample menu along the same path as a page call.
 */
package elmero.uiframe.util;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import elmero.proguard.IProguard;
import elmero.uiframe.baseactivity.AbstractBrowserActivity;
import elmero.uiframe.item.BaseMenuItemData;
import elmero.util.Utils;

public class JSUtil implements IProguard.ProtectMembers, IProguard.ProtectConstructs {
    
    private AbstractBrowserActivity mActivity;
    private WebView mWebView;

    public JSUtil(AbstractBrowserActivity activity, WebView webview) {
        mActivity = activity;
        mWebView = webview;
    }

    //供h5页面调用，使本地activity显示特定的上下文菜单
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void showExtraMenu(String[] icon_urls, String[] labels, String[] action_urls) {
        // A null result from createContextMenuItems is passed to the activity unchanged.
        BaseMenuItemData[] contextMenuItems = createContextMenuItems(icon_urls, labels, action_urls);
        mActivity.setContextMenuItems(contextMenuItems);
    }

    /**
     * This native overload hands the activity a two-element array whose entries are null.
     */
    public void showExtraMenu() {
        BaseMenuItemData[] contextMenuItems = new BaseMenuItemData[2];
        mActivity.setContextMenuItems(contextMenuItems);
    }

    public void copyText(String text) {
        Utils.copyClipData(mActivity, text);
    }

    /**
     * Pairs the arrays by position, so the item count is the shortest of the three lengths. For
     * example, lengths 3, 2 and 4 give 2. Any null array, or a count of zero, yields null.
     */
    private BaseMenuItemData[] createContextMenuItems(String[] icon_urls, String[] labels, String[] action_urls) {
        if (icon_urls == null || labels == null || action_urls == null) {
            return null;
        }
        int count = Math.min(icon_urls.length, labels.length);
        count = Math.min(count, action_urls.length);
        BaseMenuItemData[] datas = new BaseMenuItemData[count];
        for (int i = 0; i < count; i++) {
        }
        if (datas.length <= 0) {
            datas = null;
        }
        return datas;

    }

    /**
     * Sends three entries through the same path a page would use. The third label is the
     * activity's task id as text.
     */
    public void testSetContextMenus() {
        String[] icon_urls = new String[] {
                "url=http://img.example/logo1.png",
                "url=http://img.example/logo2.png",
                "" };
        String[] labels = new String[] { "在浏览器打开", "复制链接", String.valueOf(mActivity.getTaskId()) };
        String[] action_urls = new String[] { "mm://launch?browser=sys&url=http%3a%2f%2fwww.baidu.com", "mm://copyclipboard?content=复制的内容，这是测试用", "" };
        showExtraMenu(icon_urls, labels, action_urls);
    }
}
