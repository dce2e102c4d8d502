/*
 * Chooses one badge implementation for the current home screen and forwards counts to it. The
 * static setBadge gets a cached instance from getAppIconBadge. That method picks XiaomiBadge on
 * Xiaomi hardware; otherwise it takes the first registered subclass whose getSupportLaunchers
 * lists the default home package, else DefaultBadge. Subclasses implement setBadge and name the
 * app through getEntryActivityName.
 */
package elmero.appicon.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.Vector;

import elmero.appicon.badge.impl.AdwLauncherBadge;
import elmero.appicon.badge.impl.AnddoesLauncherBadge;
import elmero.appicon.badge.impl.AsusLauncherBadge;
import elmero.appicon.badge.impl.DefaultBadge;
import elmero.appicon.badge.impl.HtcLauncherBadge;
import elmero.appicon.badge.impl.HuaweiLauncherBadge;
import elmero.appicon.badge.impl.LgeLauncherBadge;
import elmero.appicon.badge.impl.SamsungBadge;
import elmero.appicon.badge.impl.SonyBadge;
import elmero.appicon.badge.impl.XiaomiBadge;
import elmero.proguard.IProguard;
import elmero.util.ReflectHelper;

/**
 * 桌面图标的角标
 */

public abstract class AppIconBadge implements IProguard.ProtectConstructs {
    protected final String TAG = getClass().getSimpleName();

    /**
     * Probe order: the first class whose list holds the home package wins, so reordering matters
     * when lists overlap.
     */
    private static final Vector<Class<? extends AppIconBadge>> SUPPORT_BADGES = new Vector<Class<? extends AppIconBadge>>();
    static {
        SUPPORT_BADGES.add(XiaomiBadge.class);
        SUPPORT_BADGES.add(SonyBadge.class);
        SUPPORT_BADGES.add(SamsungBadge.class);
        SUPPORT_BADGES.add(AdwLauncherBadge.class);
        SUPPORT_BADGES.add(AnddoesLauncherBadge.class);
        SUPPORT_BADGES.add(AsusLauncherBadge.class);
        SUPPORT_BADGES.add(LgeLauncherBadge.class);
        SUPPORT_BADGES.add(HtcLauncherBadge.class);
        SUPPORT_BADGES.add(HuaweiLauncherBadge.class);
    }

    /**
     * Chosen on the first call and reused; contexts passed later are ignored because the cached
     * instance keeps the first one.
     */
    private static AppIconBadge gInstance = null;

    protected Context mContext = null;
    public AppIconBadge(Context context) {
        mContext = context;
    }

    /** 设置图标角标的数字,0:为隐藏原有角标,>0:为设置数字 */
    public static void setBadge(Context context, int badgeCount) {
        AppIconBadge badge = getAppIconBadge(context);
        if (badge != null) {
            badge.setBadge(badgeCount);
        }
    }

    private static AppIconBadge getAppIconBadge(Context context) {
        if (gInstance != null)
            return gInstance;
        // xiaomi 特殊处理,不判断launcher
        final String manufacturer = Build.MANUFACTURER;
        // Checked before resolving the home app, so Xiaomi devices get XiaomiBadge whatever
        // launcher is the default.
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            gInstance = new XiaomiBadge(context);
            return gInstance;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Matching is exact through List.contains. For example, home package
        // "com.sonyericsson.home" selects SonyBadge, while any other spelling falls through.
        String homePackage = resolveInfo.activityInfo.packageName;

        // launcher按完整包名匹配
        for (Class<? extends AppIconBadge> bdClz : SUPPORT_BADGES) {
            // Each candidate is instantiated through its (Context) constructor only to read its
            // launcher list; a null instance is skipped.
            AppIconBadge badge = (AppIconBadge) ReflectHelper.newInstance(bdClz, new Class[] {Context.class}, new Object[] {context});
            if (badge != null) {
                List<String> launchers = badge.getSupportLaunchers();
                if (launchers != null && launchers.contains(homePackage)) {
                    gInstance = badge;
                    return gInstance;
                }
            }
        }

        if (gInstance == null) {
            // Reached only when nothing matched, so unknown launchers get DefaultBadge.
            gInstance = new DefaultBadge(context);
        }

        return gInstance;
    }

    /** 设置图标角标的数字 */
    protected abstract void setBadge(int badgeCount);

    /** 获取支持当前角标格式的launcher包名列表 */
    protected abstract List<String> getSupportLaunchers();

    /** 获取app的启动类全名 */
    protected String getEntryActivityName() {
        PackageManager pm = mContext.getPackageManager();
        String pkgname = mContext.getPackageName();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkgname);
        ComponentName componentName = launchIntent.getComponent();
        // Gives an empty string, not null, when the launch intent has no component.
        return componentName != null ? componentName.getClassName() : "";
    }
}
