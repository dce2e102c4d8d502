/*
 * Stores and reads screen settings as extras on an Intent, and a few of them on a Bundle, under
 * fixed private keys, so that the launching code and the launched activity agree on names. Most
 * setters do nothing when the intent is null. Most getters return a fixed default when the intent
 * is null or the key is absent: null, false, -1, 0 or a value the caller passes in. A getter sees
 * a value only if the matching setter wrote it into that same intent or bundle before it was read.
 * The class extends a base class with the same simple name, so callers reach both sets of helpers
 * through this one name.
 */
package elmero.uiframe.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.baseactivity.ITitleBar;
import elmero.uiframe.proto.PageInfo;
import elmero.util.AspLog;

public class IntentUtil extends elmero.loader.util.IntentUtil {

    /**
     * Each key links exactly one setter to its getter or getters. Changing a string changes what
     * both sides read and write, and any other code that uses the same literal will no longer
     * match.
     */
    private static final String FIELD_PAGEINFO = "pageinfo";
    private static final String FIELD_LISTVIEW_RECYCLER = "list.recycler";
    private static final String FIELD_CONTENT_URL = "url";
    private static final String FIELD_BASE_URL = "base.url";
    private static final String FIELD_CONENT_FACTORY_CLASS = "confactclass";
    private static final String FIELD_DATAFROM_TYPE = "datafrom";
    private static final String FIELD_CALLING = "calling";
    /**
     * This key is public, unlike most keys here, so other code can put or read the dialog choice
     * extra without these helpers.
     */
    public static final String FIELD_DIALOG_CHOICE = "choice";
    private static final String FIELD_HARDWARE_ACCELERATE = "hw.accelerate";
    private static final String FIELD_FUNC_CALLER = "objcaller";
    private static final String FIELD_THEME = "theme";
    private static final String FIELD_START_AMIN = "start.amin";
    private static final String FIELD_FINISH_AMIN = "finish.amin";
    private static final String FIELD_AS_TASK_ROOT = "as.taskroot";
    private static final String FIELD_GOBACK_FINISHCHILD = "finish.child";
    private static final String FIELD_LAYOUTID = "layoutid";
    private static final String FIELD_REF_MODULE_ID = "ref.module.id";
    private static final String FIELD_SELECTED_TABIDS = "selectedtabids";
    public static final String ACTION_DOWNLOAD_ONLY_USING_WIFI_CHANGED = "elmero.download.onlywifichanged";
    public static final String ACTION_DOWNLOAD_NOTIFY_ONLY_USING_WIFI_CHANGED = "elmero.download.notifyonlywifichanged";
    public static final String ACTION_TASKCOUNT_CHANGED = "elmero.download.taskcountchanged";
    public static final String ACTION_SERVICE_DLG_CHOICE = "elmero.download.dialog.choice";
    public static final String ACTION_SHARE_RESULT = "action.share.result";
    public static final String FIELD_USERTYPE = "user.type";
    public static final String FIELD_SHARE_TYPE = "share.type";
    public static final String FIELD_SHARE_CONTENT = "share.content";
    public static final String FIELD_SHARE_JUMPURL = "share.jumpurl";
    public static final String FIELD_SHARE_DESC = "share.desc";
    public static final String FIELD_SHARE_INFO = "share.info";
    public static final String FIELD_SHARE_ICONURL = "share.iconurl";
    public static final String FIELD_SHARE_SEQ = "share.seq";
    public static final String FIELD_SHARE_RESULT = "share.result";
    private static final String FIELD_COLLECTION_INDEX = "collectionidx";
    private static final String FIELD_COLLECTION_PERSIST = "collpersist";
    private static final String FIELD_LISTITEMS_CREATOR = "listitem.creator.classname";
    private static final String FIELD_LIST_IND_FILLTYPE = "list.ind.filltype";
    private static final String FIELD_LIST_ERR_FILLTYPE = "list.err.filltype";
	private static final String FIELD_ID_VALUE = "id.value";
	private static final String FIELD_SHOWNAS_IPHONESTYLE = "iphonestyle";
	private static final String FIELD_UNIFORM_ERR_HANDLER = "uniform.err.handler.class";

    private static final String FIELD_CONTENTVIEW_ID = "content.view.id";

    private static final String FIELD_TITLEBAR_CLASS = "titlebar.class";

    private static final String FIELD_TITLE_TEXT = "uiframe.titletext";

    private static final String FIELD_WAPBROWSER_DECORATOR = "wapbrowser.decorator";

    public static void setIPhoneStyle(Intent i, boolean shownasiphonestyle) {
        if (i != null) {
            i.putExtra(FIELD_SHOWNAS_IPHONESTYLE, shownasiphonestyle);
        }
    }

    /**
     * Returns false both for a null intent and for an intent on which the flag was never set.
     */
    public static boolean getIPhoneStyle(Intent i) {
        return i != null && i.getBooleanExtra(FIELD_SHOWNAS_IPHONESTYLE, false);
    }

    public static void setPageInfo(Intent i, PageInfo pageinfo) {
        if (i != null) {
            i.putExtra(FIELD_PAGEINFO, pageinfo);
        }
    }

    public static PageInfo getPageInfo(Intent i) {
        return i == null ? null : (PageInfo) i.getParcelableExtra(FIELD_PAGEINFO);
    }

    public static void setListViewRecycler(Intent i, String recyclerclassname) {
        if (i != null) {
            i.putExtra(FIELD_LISTVIEW_RECYCLER, recyclerclassname);
        }
    }

    public static String getListViewRecycler(Intent i) {
        return i == null ? null : i.getStringExtra(FIELD_LISTVIEW_RECYCLER);
    }

    /**
     * Delegates to the String overload, so the URI text is trimmed the same way. The uri must be
     * non-null, because toString is called before the intent is checked.
     */
    public static void setContentUrl(Intent i, Uri uri) {
        setContentUrl(i, uri.toString());
    }

    /**
     * Trims whitespace at both ends before storing, so " page.html " is stored as "page.html". A
     * null url is stored as null, which still puts the key on the intent, and getContentUrl then
     * reads back null.
     */
    public static void setContentUrl(Intent i, String url) {
        if (i != null) {
            i.putExtra(FIELD_CONTENT_URL, url != null ? url.trim() : url);
        }
    }

    public static String getContentUrl(Intent i) {
        return i == null ? null : i.getStringExtra(FIELD_CONTENT_URL);
    }

    /**
     * Applies the same trimming and null rule as setContentUrl.
     */
    public static void setBaseUrl(Intent i, String baseurl) {
        if (i != null) {
            i.putExtra(FIELD_BASE_URL, baseurl != null ? baseurl.trim() : baseurl);
        }
    }

    public static String getBaseUrl(Intent i) {
        return i == null ? null : i.getStringExtra(FIELD_BASE_URL);
    }

    public static void setContentFactoryClass(Intent i, String classname) {
        if (i != null) {
            i.putExtra(FIELD_CONENT_FACTORY_CLASS, classname);
        }
    }

    public static String getContentFactoryClass(Intent i) {
        return i == null ? null : i.getStringExtra(FIELD_CONENT_FACTORY_CLASS);
    }

    public static void setCalling(Intent i, String calling) {
        if (i != null) {
            i.putExtra(FIELD_CALLING, calling);
        }
    }

    public static String getCalling(Intent i) {
        return i == null ? null : i.getStringExtra(FIELD_CALLING);
    }

    public static void setDialogChoice(Intent i, int choice) {
        if (i != null) {
            i.putExtra(FIELD_DIALOG_CHOICE, choice);
        }
    }

    /**
     * Returns -1 when no choice is recorded, both for a null intent and for a missing extra, so
     * callers cannot tell those two cases apart.
     */
    public static int getDialogChoice(Intent i) {
        return i == null ? -1 : i.getIntExtra(FIELD_DIALOG_CHOICE, -1);
    }

    public static void setHardwareAccelerate(Intent i, boolean accelerate) {
        if (i != null) {
            i.putExtra(FIELD_HARDWARE_ACCELERATE, accelerate);
        }
    }

    public static boolean getHardwareAccelerate(Intent i) {
        return i != null && i.getBooleanExtra(FIELD_HARDWARE_ACCELERATE, false);
    }

    public static void setTheme(Intent i, int themeid) {
        if (i != null) {
            i.putExtra(FIELD_THEME, themeid);
        }
    }

    /**
     * Returns 0 both for a null intent and for an intent that never had a theme id set.
     */
    public static int getTheme(Intent i) {
        return i == null ? 0 : i.getIntExtra(FIELD_THEME, 0);
    }

    public static void setStartAnim(Intent i, int[] animIds) {
        if (i != null) {
            i.putExtra(FIELD_START_AMIN, animIds);
        }
    }

    /**
     * Returns null when no start animation array was stored. The finish animation getter below
     * follows the same rule.
     */
    public static int[] getStartAnim(Intent i) {
        return null == i ? null : i.getIntArrayExtra(FIELD_START_AMIN);
    }

    public static void setFinishAnim(Intent i, int[] animIds) {
        if (i != null) {
            i.putExtra(FIELD_FINISH_AMIN, animIds);
        }
    }

    public static int[] getFinishAnim(Intent i) {
        return null == i ? null : i.getIntArrayExtra(FIELD_FINISH_AMIN);
    }

    public static void setAsTaskRoot(Intent i, boolean asTaskRoot) {
        if (i != null) {
            i.putExtra(FIELD_AS_TASK_ROOT, asTaskRoot);
        }
    }

    public static boolean asTaskRoot(Intent i) {
        return i != null && i.getBooleanExtra(FIELD_AS_TASK_ROOT, false);
    }

    public static void setGoBackFinishChild(Intent i, boolean flag) {
        if (i != null) {
            i.putExtra(FIELD_GOBACK_FINISHCHILD, flag);
        }
    }

    public static boolean isGoBackFinishChild(Intent i) {
        return i != null && i.getBooleanExtra(FIELD_GOBACK_FINISHCHILD, false);
    }

    /**
     * Returns -1 when no layout id was stored or the intent is null.
     */
    public static int getLayoutID(Intent intent) {
        return intent == null ? -1 : intent.getIntExtra(FIELD_LAYOUTID, -1);
    }

    public static void setLayoutID(Intent intent, int layoutid) {
        if (intent != null)
            intent.putExtra(FIELD_LAYOUTID, layoutid);
    }

    /**
     * A null id is ignored, so any id already on the intent stays in place.
     */
    public static void setReferModuleId(Intent intent, String mid) {
        if (intent != null && mid != null)
            intent.putExtra(FIELD_REF_MODULE_ID, mid);
    }

    /**
     * Stores the number as a String so the single String getter serves both overloads. For
     * example, 7 is read back as "7".
     */
    public static void setReferModuleId(Intent intent, int mid) {
        if (intent != null)
            intent.putExtra(FIELD_REF_MODULE_ID, String.valueOf(mid));
    }

    /**
     * Checks the activity's own intent first. Only if that value is null or empty does it ask the
     * parent activity, which applies the same rule, so the search climbs the parent chain until it
     * finds a non-empty id or runs out of parents. Example: a child whose intent lacks the id,
     * inside a parent whose intent holds "12", yields "12". With no parent, the child's own value
     * is returned, whether null or empty.
     */
    public static String getReferModuleId(Activity currentActivity) {
        if (currentActivity == null)
            return null;
        Intent intent = currentActivity.getIntent();
        String refermoduleid = getReferModuleId(intent);

        if (TextUtils.isEmpty(refermoduleid)) {
            Activity parent = currentActivity.getParent();
            if (parent != null) {
                refermoduleid = getReferModuleId(parent);
            }
        }

        return refermoduleid;
    }

    public static String getReferModuleId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(FIELD_REF_MODULE_ID);
    }

    public static void setSelectedTabIds(Intent intent, int[] tabid) {
        if (intent != null)
            intent.putExtra(FIELD_SELECTED_TABIDS, tabid);
    }

    public static int[] getSelectedTabIds(Intent intent) {
        return null == intent ? null : intent.getIntArrayExtra(FIELD_SELECTED_TABIDS);
    }

    /**
     * Records only the class name, and clazz must be non-null.
     */
    public static void setObjCaller(Intent intent, Class<?> clazz) {
        if (intent != null) {
            intent.putExtra(FIELD_FUNC_CALLER, clazz.getName());
        }
    }

    /**
     * Uses the runtime class of the given context, which is the concrete subclass rather than
     * Context itself.
     */
    public static void setObjCaller(Intent intent, Context context) {
        if (intent != null) {
            intent.putExtra(FIELD_FUNC_CALLER, context.getClass().getName());
        }
    }

    public static String getObjCaller(Intent intent) {
        return intent == null ? null : intent.getStringExtra(FIELD_FUNC_CALLER);
    }

    /**
     * Writes the index and the persist flag together. They are read back by separate getters.
     */
    public static void setCollectionIndex(Intent intent, int index, boolean persist) {
        if (intent != null) {
            intent.putExtra(FIELD_COLLECTION_INDEX, index);
            intent.putExtra(FIELD_COLLECTION_PERSIST, persist);
        }
    }

    public static boolean isCollectionPersist(Intent intent) {
        return intent == null ? false : intent.getBooleanExtra(FIELD_COLLECTION_PERSIST, false);
    }

    /**
     * Removes only the index. The persist flag written by setCollectionIndex stays on the intent,
     * so isCollectionPersist still reports it.
     */
    public static void removeCollectionIndex(Intent intent) {
        if (intent != null)
            intent.removeExtra(FIELD_COLLECTION_INDEX);
    }

    /**
     * Returns defaultIndex both for a null intent and for a missing extra. For example,
     * getCollectionIndex(intent, 0) gives 0 until setCollectionIndex has run.
     */
    public static int getCollectionIndex(Intent intent, int defaultIndex) {
        return intent == null ? defaultIndex : intent.getIntExtra(FIELD_COLLECTION_INDEX, defaultIndex);
    }

    public static void setDataFrom(Intent intent, int fromtype) {
        if (intent != null)
            intent.putExtra(FIELD_DATAFROM_TYPE, fromtype);
    }

    public static int getDataFrom(Intent intent) {
        // Returns -1 when no data-source type was stored.
        return intent == null ? -1 : intent.getIntExtra(FIELD_DATAFROM_TYPE, -1);
    }

    public static void setListItemsCreator(Intent intent, String creatorclassname) {
        if (intent != null)
            intent.putExtra(FIELD_LISTITEMS_CREATOR, creatorclassname);
    }

    public static String getListItemsCreator(Intent intent) {
        return intent == null ? null : intent.getStringExtra(FIELD_LISTITEMS_CREATOR);
    }

    public static void setListIndLoadingFillType(Intent intent, int filltype) {
        if (intent != null)
            intent.putExtra(FIELD_LIST_IND_FILLTYPE, filltype);
    }

    /**
     * Returns defval both for a null intent and for a missing extra. The error fill-type getter
     * below follows the same rule.
     */
    public static int getListIndLoadingFillType(Intent intent, int defval) {
        return intent == null ? defval : intent.getIntExtra(FIELD_LIST_IND_FILLTYPE, defval);
    }

    public static void setListErrFillType(Intent intent, int filltype) {
        if (intent != null)
            intent.putExtra(FIELD_LIST_ERR_FILLTYPE, filltype);
    }

    public static int getListErrFillType(Intent intent, int defval) {
        return intent == null ? defval : intent.getIntExtra(FIELD_LIST_ERR_FILLTYPE, defval);
    }

    public static void setContentViewId(Intent intent, int vid) {
        if (intent != null)
            intent.putExtra(FIELD_CONTENTVIEW_ID, vid);
    }

    public static int getContentViewId(Intent intent) {
        // Returns -1 when no content view id was stored.
        return intent == null ? -1 : intent.getIntExtra(FIELD_CONTENTVIEW_ID, -1);
    }

    /**
     * Stores the name as given, with no check that it names a title bar class.
     */
    public static void setTitleBarClass(Intent intent, String className) {
        if (intent != null)
            intent.putExtra(FIELD_TITLEBAR_CLASS, className);
    }

    /**
     * The asSubclass call checks the class at run time. Any exception from it or from getName,
     * including one caused by a null clazz, is swallowed, and the intent is left unchanged.
     */
    public static void setTitleBarClass(Intent intent, Class<? extends ITitleBar> clazz) {
        try {
            clazz.asSubclass(ITitleBar.class);
            if (intent != null)
                intent.putExtra(FIELD_TITLEBAR_CLASS, clazz.getName());
        } catch (Exception e) {
            /*
             * Wrong class for title bar
             */
        }
    }

    public static String getTitleBarClass(Intent intent) {
        return intent == null ? null : intent.getStringExtra(FIELD_TITLEBAR_CLASS);
    }

    public static void setUniformErrHandler(Intent intent, String clazz) {
        if (intent != null)
            intent.putExtra(FIELD_UNIFORM_ERR_HANDLER, clazz);
    }

    public static String getUniformErrHandler(Intent intent) {
        return intent == null ? null : intent.getStringExtra(FIELD_UNIFORM_ERR_HANDLER);
    }

    /**
     * Reads the same key from a Bundle, such as the extras of an intent filled by
     * setUniformErrHandler.
     */
    public static String getUniformErrHandler(Bundle arg) {
        return arg == null ? null : arg.getString(FIELD_UNIFORM_ERR_HANDLER);
    }

	public static void setIdValue(Intent intent, int id) {
		if (intent != null) {
			intent.putExtra(FIELD_ID_VALUE, id);
		}

	}

	/**
	 * Returns defaultValue both for a null intent and for a missing extra.
	 */
	public static int getIdValue(Intent intent, int defaultValue) {
		return intent == null ? defaultValue : intent.getIntExtra(FIELD_ID_VALUE, defaultValue);
	}

    /**
     * Tests whether the key exists, not its value, so a title stored as null still counts as
     * present.
     */
    public static boolean containTitleText(Bundle args) {
        if (args == null) {
            return false;
        } else {
            return args.containsKey(FIELD_TITLE_TEXT);
        }
    }

    /**
     * Writes to a Bundle under the same key that the Intent overload and getTitleText use.
     */
    public static void setTitleText(Bundle args, String title) {
        if (args != null) {
            args.putString(FIELD_TITLE_TEXT, title);
        }
    }

    public static void setTitleText(Intent intent, String title) {
        if (intent != null) {
            intent.putExtra(FIELD_TITLE_TEXT, title);
        }
    }

    public static String getTitleText(Intent intent) {
        return intent == null ? null :  intent.getStringExtra(FIELD_TITLE_TEXT);
    }

    /**
     * Stores the class name rather than the class. Unlike most setters here, it has no null check,
     * so the intent and clazz must both be non-null.
     */
    public static void setWapBrowserDecorator(Intent intent, Class<? extends WapBrowserActivity.AbsWapBrowserDecorator> clazz) {
        intent.putExtra(FIELD_WAPBROWSER_DECORATOR, clazz.getName());
    }

    /**
     * Bundle variant of the setter above, under the same key. Both args and clazz must be
     * non-null.
     */
    public static void setWapBrowserDecorator(Bundle args, Class<? extends WapBrowserActivity.AbsWapBrowserDecorator> clazz) {
        args.putString(FIELD_WAPBROWSER_DECORATOR, clazz.getName());
    }

    public static Class<? extends WapBrowserActivity.AbsWapBrowserDecorator> getWapBrowserDecorator(Intent intent) {
        // Reads through the intent's extras Bundle, so a decorator stored by either setter
        // overload is found.
        return intent == null ? null : getWapBrowserDecorator(intent.getExtras());
    }

    /**
     * Turns the stored name back into a class. A null Bundle, or a missing or empty name, gives
     * null. A class that cannot be loaded, or that does not extend AbsWapBrowserDecorator, is
     * logged and also gives null.
     */
    public static Class<? extends WapBrowserActivity.AbsWapBrowserDecorator> getWapBrowserDecorator(Bundle args) {
        Class<? extends WapBrowserActivity.AbsWapBrowserDecorator> clazz = null;
        if (args != null) {
            String clazzname = args.getString(FIELD_WAPBROWSER_DECORATOR);
            if (!TextUtils.isEmpty(clazzname)) {
                try {
                    Class<?> decorator = Class.forName(clazzname);
                    // asSubclass throws ClassCastException for a class outside the decorator
                    // hierarchy. The catch below turns that into a logged null result.
                    clazz = decorator.asSubclass(WapBrowserActivity.AbsWapBrowserDecorator.class);
                } catch (Exception e) {
                    AspLog.e("IntentUtil", "getWapBrowserDecorator fail,reason=" + e);
                }
            }
        }
        return clazz;
    }

}
