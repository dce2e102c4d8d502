package com.zentezo.helppoor.common.config;

import android.text.TextUtils;

import java.util.UUID;

/**
 * @description HelpPoor URLConfig类用于配置所有接口地址
 *
 */
public class URLConfig {

	//外网地址
	public static final String URL_OUT_NET = "http://203.0.113.12:8090/gdhelp/";
	
	/**
	 * Not final, so the constants below are computed once when the class initialises. Reassigning
	 * this later changes only what getBaseUrl returns, not those URLs. The system property
	 * helppoor.base.url, when set, points it at another server.
	 */
	public static String BASE_URL = System.getProperty("helppoor.base.url", URL_OUT_NET);

	// 用户登入接口地址
	public static final String URL_LOGIN_IN = BASE_URL +  "login/login.action";

	// 贫困村信息接口地址
	public static final String URL_VILLAGE_INFO = BASE_URL +  "country/get.action";

	// 贫困户列表接口地址
	public static final String URL_RESIDENCE_LIST = BASE_URL +  "residence/list.action";

	// 贫困户信息接口地址
	public static final String URL_RESIDENCE_INFO = BASE_URL +  "residence/get.action";

	// 贫困户入户走访新增接口地址
	public static final String URL_VISIT = BASE_URL + "visit/add.action";

	// 贫困户、贫困村、入户走访等图片上传接口地址
	public static final String URL_PIC_UPLOAD = BASE_URL + "file/image";

	// 上传地理位置接口地址
	public static final String URL_LOCATION_UPLOAD = BASE_URL + "residence/gather.action";

	// 意见反馈接口地址
	public static final String URL_FEEDBACK = BASE_URL + "feedback/save.action";

	// 贫困户电话通讯录接口地址
	public static final String URL_PHONE_LIST = BASE_URL + "notes/index.action";

	// 扶贫新闻接口地址
	public static final String URL_HELP_POOR_NEWS = BASE_URL + "news/index.action";

	// APP升级接口地址
	public static final String URL_APP_UPDATE = BASE_URL + "os/update.action";

	// 贫困村经费收入接口地址
	public static final String URL_VILLAGE_CAPITAL = BASE_URL + "country/get/capital.action";
	// 贫困村规划政策接口地址
	public static final String URL_VILLAGE_PLAN_POLICY = BASE_URL + "country/get/helpproject.action";
	// 贫困村扶贫计划接口地址
	public static final String URL_VILLAGE_HELP_PLAN = BASE_URL + "country/get/helpplan.action";
	// 贫困村脱贫轨迹接口地址
	public static final String URL_VILLAGE_TRAJECTORY = BASE_URL + "country/get/conquerpoortrack.action";
	//贫困村概览信息接口地址
	public static final String URL_VILLAGE_OVERVIEW= BASE_URL +"country/get/overview.action";
	//贫困村经费支出接口地址
	public static final String URL_VILLAGE_CAPITALDETAIL = BASE_URL +"country/get/capitaldetail.action";
	//贫困村经费收入对应明细接口地址
	public static final String URL_VILLAGE_RESIDENCE = BASE_URL + "residence/get/capitaldetail.action";
	
	// 贫困户经费收入接口地址
	public static final String URL_RESIDENCE_FUND_INCOME = BASE_URL + "residence/get/capital.action";
	// 贫困户扶贫计划接口地址
	public static final String URL_RESIDENCE_HELP_PLAN = BASE_URL + "residence/get/helpplan.action";
	// 贫困户脱贫轨迹接口地址
	public static final String URL_RESIDENCE_TRAJECTORY = BASE_URL + "residence/get/conquerpoortrack.action";
	// 贫困户规划政策接口地址
	public static final String URL_RESIDENCE_PLAN_POLICY = BASE_URL + "residence/get/helpproject.action";
	// 贫困户概览信息接口地址
	public static final String URL_RESIDENCE_OVERVIEW= BASE_URL +"residence/get/overview.action";

	// APP通用配置接口地址
	public static final String URL_COMMON_CONFIG = BASE_URL + "os/config.action";

	// 重点信息接口地址,取贫困户家庭成员总收入接口地址
	public static final String URL_FAMILY_INFO_LIST = BASE_URL + "family/list.action";
	
	// 获取贫困户签到信息接口地址
	public static final String URL_QUERY_FAMILY_SIGN = BASE_URL + "visit/get.action";

	
	
	/**
	 * @Description 新生成requestID
	 * @return String
	 */
	public static String generateRequestID() {
		// A random UUID, formatted as the usual 36-character hyphenated string. Each call gives a
		// new value.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	// 去掉BASE_URL末尾的一个字符
	public static String getBaseUrl() {
		String url = "";
		// The isEmpty check keeps substring(0, -1) from throwing on an empty value. A null or
		// empty BASE_URL yields "".
		if (!TextUtils.isEmpty(BASE_URL)) {
			url = BASE_URL.substring(0, BASE_URL.length() - 1);
		}
		return url;
	}

}
