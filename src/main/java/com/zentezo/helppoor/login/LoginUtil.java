/*
 * Keeps the logged-in user's LoginInfo both in a static cache and in the database. The insert
 * updates the cache and saves the row. getLoginInfo returns the cache when set; otherwise it scans
 * stored rows for the token saved by LoginModel on success. If nothing is found, it returns a
 * blank LoginInfo.
 */
package com.zentezo.helppoor.login;

import android.text.TextUtils;
import android.util.Log;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.login.vo.LoginInfo;
import com.zentezo.helppoor.utils.SPUtils;

import java.util.Iterator;
import java.util.List;

/**
 * @Description: 将登录信息插入数据库
 */
public class LoginUtil {


    public static void insertLoginResult2DB(LoginInfo loginInfo) {

        Log.i("DB OP", "db insert login info");
        DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());

        try {
            // The cache is set before the save, so getLoginInfo still returns this user in this
            // process even if saveOrUpdate throws.
            LoginUtil.loginInfo = loginInfo;
            db.saveOrUpdate(loginInfo);

        } catch (DbException e) {
            e.printStackTrace();
        }
        finally{
            // The database is closed in finally, on both the success and the exception path.
            db.close ();
        }
    }

    public static LoginInfo loginInfo = null;

    /**
     * @Description:根据tk取出对应的登录用户信息
     *
     */
    public static LoginInfo getLoginInfo(){

        if (loginInfo != null){
            return loginInfo;
        }

        DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
        try {
            List<LoginInfo> loginInfoList = db.findAll(LoginInfo.class);
            if (loginInfoList != null && !loginInfoList.isEmpty ()) {
                // The default is null; only a successful login writes this token, so before that
                // no row matches.
                String tk = (String) SPUtils.get(
                        HelpPoorApplication.getAppContext(), "key_sp_login_tk", null);
                // 只有登录成功后，返回的tk才不为空
                if (!TextUtils.isEmpty ( tk )) {

                    Iterator <LoginInfo> iterator = loginInfoList.iterator();

                    while (iterator.hasNext ()){
                        LoginInfo loginEntity = iterator.next();

                        // The first row whose token equals the saved one is cached and returned.
                        if (TextUtils.equals ( loginEntity.getTk (), tk )) {// 当前的用户就返回
                            loginInfo = loginEntity;
                            break;
                        }
                    }

                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        finally{
            db.close();
        }
        //若为空，返回新的loginInfo
        if( loginInfo != null ){
            return loginInfo;
        }

        // This blank object is not cached, so each later call queries the database again.
        return new LoginInfo();

    }

}
