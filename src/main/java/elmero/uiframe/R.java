package elmero.uiframe;

/**
 * This library's resource ids, as a library R: the names this package uses, filled at start
 * from the app's R by ResSDK through SDKLib.init.
 */
public class R {
    public static class anim {
        public static int uif_enter_from_left;
        public static int uif_enter_from_right;
        public static int uif_leave_to_left;
        public static int uif_leave_to_right;
        public static int uif_scan_rotate;
    }
    public static class color {
        public static int traffic_black_gray6;
        public static int uif_texttab_selector;
    }
    public static class dimen {
        public static int advert_paddingBottom;
        public static int advert_paddingRight;
        public static int advert_paddingTop;
        public static int advert_paddingleft;
    }
    public static class drawable {
        public static int uif_selector_topbar_secondary_tab;
        public static int uif_tab_bg_on;
        public static int uif_tab_selected;
        public static int uif_tab_unselect;
        public static int uif_titlebar_bgcolor;
        public static int uif_top_tab_normal;
    }
    public static class id {
        public static int CustomTitleView;
        public static int backicon;
        public static int backthird;
        public static int container;
        public static int container1;
        public static int container2;
        public static int container3;
        public static int container4;
        public static int divider;
        public static int errcode;
        public static int errmsg;
        public static int footer;
        public static int header;
        public static int hscrollid;
        public static int imageButton_retry;
        public static int imageView1;
        public static int innerviewpager;
        public static int layout_backthird;
        public static int linearLayout_loaderroritem;
        public static int linearLayout_loadingitem;
        public static int ll_extraitems;
        public static int ll_popwinroot;
        public static int loadingdroid;
        public static int loadingindicator_stub;
        public static int loadingindicatorview;
        public static int loadingprogress;
        public static int message;
        public static int popmenu_image_root_div;
        public static int popmenu_imageview;
        public static int popmenu_textview;
        public static int progress_icon;
        public static int progress_loading;
        public static int refresh;
        public static int refresh_hint;
        public static int refresh_time;
        public static int scrollviewgroup;
        public static int share;
        public static int shareicon;
        public static int simpletitlebar;
        public static int tabcontent;
        public static int title;
        public static int toptab_text;
        public static int viewobj;
        public static int viewtype;
        public static int visibility;
        public static int webview;
    }
    public static class layout {
        public static int uif_custom_title;
        public static int uif_default_errorpage;
        public static int uif_default_loadingpage;
        public static int uif_dyn_loadingitem;
        public static int uif_errorpage_layout1;
        public static int uif_frame_activity;
        public static int uif_iphonestyle_listview_layout;
        public static int uif_list_down_to_bottom_layout;
        public static int uif_login_waiting;
        public static int uif_menu_popwin_item;
        public static int uif_normal_titlebar;
        public static int uif_popup_menu_layout;
        public static int uif_share_activity_layout;
        public static int uif_text_toptab_activity;
        public static int uif_thirdparty_back_layout;
        public static int uif_titlebar_activity;
        public static int uif_topbar_tab;
        public static int uif_toptab_activity;
        public static int uif_toptab_secondary_activity;
        public static int uif_wapbrowser_layout;
    }
    public static class string {
        public static int cancel;
        public static int dialog_button_confirm2;
        public static int dialog_title_notify2;
        public static int goback;
        public static int nomatchdata;
        public static int perm_go_setting;
        public static int perm_quit;
        public static int remind;
        public static int text_loadingcode;
        public static int text_loadingerror;
        public static int text_networkerror;
        public static int text_networkerror1;
        public static int text_networkerror2;
        public static int text_networkerror3;
        public static int text_networkerror4;
        public static int text_networkpoor;
        public static int text_networktimeout;
        public static int text_urlerror;
    }
    public static class style {
        public static int ChannelGuidePage;
        public static int MMDialog;
        public static int Theme;
    }
    public static class styleable {
        public static int[] HorizFlipView;
        public static int HorizFlipView_heightwidthratio;
        public static int[] TabPagerWidget;
        public static int TabPagerWidget_barheight;
        public static int TabPagerWidget_selectedbar;
        public static int TabPagerWidget_selectedbarheight;
        public static int TabPagerWidget_selectedbaroffset;
        public static int TabPagerWidget_unselectedbar;
        public static int TabPagerWidget_visibletabnum;
    }
}
