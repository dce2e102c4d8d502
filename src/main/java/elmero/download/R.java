package elmero.download;

/**
 * This library's resource ids, as a library R: the names this package uses, filled at start
 * from the app's R by ResSDK through SDKLib.init.
 */
public class R {
    public static class anim {
        public static int dl_downloaded_notify;
        public static int dl_downloading_notify;
    }
    public static class drawable {
        public static int dl_def_dlgicon_download;
        public static int dl_download_error;
        public static int dl_icon_notify;
    }
    public static class id {
        public static int btn_cancel;
        public static int btn_ok;
        public static int downloadlimitmessage;
        public static int downloadmessage;
        public static int downloadseekbar;
    }
    public static class layout {
        public static int dl_downloadconfirm_dialogview;
        public static int dl_downloadprogress_dialogview;
    }
    public static class string {
        public static int download_callservicefailed;
        public static int download_continue;
        public static int download_errorreponsecode;
        public static int download_failed_getfile;
        public static int download_failed_getxml;
        public static int download_finished;
        public static int download_networkunavailable;
        public static int download_nolength;
        public static int download_noresponse;
        public static int download_outofextstorage;
        public static int download_outofrootstorage;
        public static int download_taskexists;
        public static int download_urlisnull;
        public static int download_wait4wifi_added;
        public static int download_writefilefailed;
        public static int nolimit;
    }
}
