/*
 * Holds markup tag-name constants, including internal page tags, and classifies a root tag as a
 * normal or special page.
 */
package elmero.util.xml;

/**
 *  定制的Tag标签组件定义
 */
public class CustomTag {
    public static final String TAG_BODY = "body";
    public static final String TAG_HEAD = "head";
    public static final String TAG_WML = "wml";
    public static final String TAG_CARD = "card";
    public static final String TAG_ONEVENT = "onevent";
    public static final String TAG_GO = "go";
    public static final String TAG_PARAM = "param";
    public static final String TAG_A = "a";
    public static final String TAG_HR = "hr";
    public static final String TAG_FORM = "form";
    public static final String TAG_FRAME = "frame";

    // Asp内部定制使用的标签
    public static final String TAG_FRAMESET = "frameset";
    public static final String TAG_ASPLISTEXT = "asplistext";
    public static final String TAG_ASPTAB = "asptab";

    /**
     * Non-final static, so assigning it changes the value for every user in the process, as with
     * encoding below.
     */
    public static String mimeType = "text/html";

    /**
     * Tags that mark a special page; isNormalPage checks against exactly this list.
     */
    public static final String[] PageType = new String[] {TAG_ASPTAB, 
        TAG_FRAMESET, "webviewpage" };

    /**
     * 判断是否是普通页面
     */
    public static boolean isNormalPage(String tagname) {
        // The match ignores case, so "AspTab" returns false while "card" returns true; null
        // matches nothing and so returns true.
        for (int i = 0, count = PageType.length; i < count; ++i) {
            if (PageType[i].equalsIgnoreCase(tagname)) {
                return false;
            }
        }
        return true;
    }
    
    public static String encoding = "UTF-8"; 
}
