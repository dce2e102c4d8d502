/*
 * Stores and checks whether the agreement has been signed, in the "miit.agreement" preferences
 * obtained through CryptSharedPreferences. signContract writes the flag with a timestamp and sets
 * the static flag. checkSignedContract reads storage until it has seen true, then answers from the
 * cached flag only.
 */
package elmero.agreement;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import elmero.util.Utils;
import elmero.util.cypher.CryptSharedPreferences;

/**
 * 代表一个工信部的签名判断
 * Desc:该类用于判断是否签署了工信部的SDK包使用代表
 *
 */


public class MIITAgreement {
    private static final String PREF_MIIT_AGREE = "miit.agreement";
    // 签约
    private static final String AGREEMENT = "sign_agreement";
    // 签约日期
    private static final String AGREEDATE = "sign_date";
    // 通知
    private static final String NOTICE = "sign_notice";
    // 已签条规
    private static boolean gSignedAgreement = false;
    // 已读取标志
    private static boolean gReadSignedAgreement = false;

    /**
     * 判断是否已签条规
     *
     * @return true:已签
     */
    public static boolean checkSignedContract(Context context) {
        if (!gReadSignedAgreement) {
            int MODE_MULTI_PROCESS = Utils.getMODE_MULTI_PROCESS();
            final SharedPreferences sp = CryptSharedPreferences.getSharedPreferences(context, PREF_MIIT_AGREE, MODE_MULTI_PROCESS);
            // While unsigned, each call rereads storage; once true is read, gReadSignedAgreement
            // stops further reads for the life of the process.
            gSignedAgreement = sp.getBoolean(AGREEMENT, false);
            // 未签时不缓存,下次重新读取
            gReadSignedAgreement = gSignedAgreement;
        }
        return gSignedAgreement;
    }

    /**
     * 签订条规
     *
     */
    public static void signContract(Context context) {
        int MODE_MULTI_PROCESS = Utils.getMODE_MULTI_PROCESS();
        final SharedPreferences sp = CryptSharedPreferences.getSharedPreferences(context, PREF_MIIT_AGREE, MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AGREEMENT, true);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        String date = df.format(new Date());// new Date()为获取当前系统时间
        editor.putString(AGREEDATE, date);
        // commit writes synchronously. gReadSignedAgreement is left false, so the next check
        // rereads storage once and then caches true.
        editor.commit();
        gSignedAgreement = true;
    }
}
