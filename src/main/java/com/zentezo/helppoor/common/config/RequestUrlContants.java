/*
 * Gathers the app's server endpoints as string constants and builds query URLs for the village and
 * poor-household endpoints. Each endpoint constant is BASE_URL joined to a fixed path when the
 * class initialises. Each builder method hands one endpoint plus ordered name/value pairs to
 * UriBuilder.buildUri and returns the resulting Uri as a string. No argument is checked here, so
 * callers must supply every value already formatted as text.
 */
package com.zentezo.helppoor.common.config;

import android.net.Uri;

import org.apache.http.message.BasicNameValuePair;

import elmero.util.UriBuilder;

public class RequestUrlContants {
	public static final String TEST_URL = "http://www.baidu.com";
	
	/**
	 * Differs from BASE_URL in host, so anything built on it is not moved by edits to BASE_URL.
	 */
	public static final String BASE_PIC_URL = "http://203.0.113.10:83";
	
	/**
	 * Prefix of every endpoint constant below. Editing it moves them all together, while
	 * URL_UPDATE and BASE_PIC_URL stay where they are.
	 */
	public static final String BASE_URL = "http://203.0.113.11:83";
	
	/**
	 * A full absolute address with its own host, port and context path, not built from BASE_URL.
	 */
	public static final String URL_UPDATE = "http://10.9.112.183:8080/anti_poverty_app/app/version/versionUpdate";
	
	//退出账户
	public static final String URL_EXIT = BASE_URL + "/api/logout";
	
	//登录地址
	public static final String LOGIN_API = BASE_URL + "/api/login";
	
	//我的签到
	public static final String URL_GO_SIGNING = BASE_URL + "/visit/add.action";
	
	//获取村列表
	public static final String URL_VILLAGE_LIST = BASE_URL + "/api/village/getVillageList.json";
	
	//获取村基本信息
	public static final String URL_VILLAGE_BASE_INFO = BASE_URL + "/api/village/getVillageDetail.json";
	
	//获取村图片
	public static final String URL_VILLAGE_PIC = BASE_URL + "/api/village/pic.json";
	
	//获取贫困户列表
	public static final String URL_POOR_FAMILY_LIST = BASE_URL + "/api/household/getPoorHouseholdList.json";
	
	//根据地区id获取贫困户列表
	public static final String URL_POOR_FAMILY_LIST_BY_AREAID = BASE_URL + "/api/household/getPoorHouseholdListByAreaIdId.json";
	
	//获取贫困户基本信息
	public static final String URL_POOR_FAMILY_BASIC_INFO = BASE_URL + "/api/household/getPoorHouseholdDetail.json";
	
	//获取贫困户图片信息
	public static final String URL_POOR_FAMILY_PIC = BASE_URL + "/api/household/pic.json";
	
	//上传贫困户图片信息
	public static final String URL_UPLOAD_POOR_FAMILY_PIC = BASE_URL + "/api/pic/household/upload.do";
	
	//获取贫困户成员信息
	public static final String URL_POOR_FAMILY_MEMBER = BASE_URL + "/api/household/memberInfoList.json";
	
	//获取贫困成员图片
	public static final String URL_POOR_FAMILY_MEMBER_PIC = BASE_URL + "/api/household/member/pic.json";
	
	//上传贫困户成员图片
	public static final String URL_UPLOAD_POOR_FAMILY_MEMBER_PIC = BASE_URL + "/api/pic/member/upload.do";
	
	//上传村的图片
	public static final String URL_UPLOAD_VILLAGE_PIC = BASE_URL + "/api/pic/village/upload.do";
	
	//搜索贫困户
	public static final String URL_POOR_FAMILY_SEARCH = BASE_URL + "/api/household/searchHouseholder.json";
	
	//上传贫困户图片
	public static final String URL_UPLOAD_HOUSEHOLD_PIC = BASE_URL + "/api/pic/household/upload.do";
	
	//上传贫困户成员图片
	public static final String URL_UPLOAD_FAMILYMEMBER_PIC = BASE_URL + "/api/pic/member/upload.do";
	
	//签到，上传位置信息
	public static final String URL_UPLOAD_LOCATION = BASE_URL + "/api/Location/add.do";

	/**
	 * 获取贫困村列表
	 * 
	 * @param currentPage 当前页
	 * @param pageSize 每页条数
	 */
	public static String getVillageListUrl(String currentPage, String pageSize) {
		// Paging values are strings passed unchanged. For page 1 with 20 rows the pairs are
		// ("currentPage","1") then ("pageSize","20").
		Uri uri = UriBuilder
				.buildUri(
						URL_VILLAGE_LIST,
						new BasicNameValuePair("currentPage", currentPage),
						new BasicNameValuePair("pageSize", pageSize));
		// Every builder ends this way, turning the built Uri into the plain string that callers
		// send.
		return uri.toString();
	}
	
	
	/**
	 * 获取贫困村基本信息
	 */
	public static String getVillageBasicInfoUrl(String villageId) {
		Uri uri = UriBuilder.buildUri(URL_VILLAGE_BASE_INFO,
				new BasicNameValuePair("villageId", villageId));
		return uri.toString();
	}

	/**
	 * 获取贫困村图片
	 */
	public static String getVillagePicUrl(String villageId, String type) {
		// type is forwarded exactly as given, so this one endpoint serves whatever type value the
		// caller passes.
		Uri uri = UriBuilder.buildUri(URL_VILLAGE_PIC,
				new BasicNameValuePair("villageId", villageId),
				new BasicNameValuePair("type", type));
		return uri.toString();
	}

	/**
	 * 获取贫困户列表
	 */
	public static String getPoorFamilyListUrl(String currentPage, String pageSize, String type) {
		// Sends the keys currentPage, pageSize and type. The area-filtered variant below sends the
		// same three after an areaId pair.
		Uri uri = UriBuilder.buildUri(URL_POOR_FAMILY_LIST,
				new BasicNameValuePair("currentPage", currentPage), 
				new BasicNameValuePair("pageSize", pageSize),
				new BasicNameValuePair("type", type));
		return uri.toString();
	}

	/**
	 * 获取某个地区贫困户列表
	 */
	public static String getPoorFamilyListUrlByAreaId(String areaId, String currentPage, String pageSize, String type) {
		Uri uri = UriBuilder.buildUri(URL_POOR_FAMILY_LIST_BY_AREAID,
				new BasicNameValuePair("areaId", areaId), 
				new BasicNameValuePair("currentPage", currentPage),
				new BasicNameValuePair("pageSize", pageSize),
				new BasicNameValuePair("type", type));
		return uri.toString();
	}
	
	/**
	 * 获取贫困户基本信息
	 */
	public static String getPoorFamilyBasicInfoUrl(String houseId) {
		// The houseId argument goes out under the key houseHoldId, so the server sees that name
		// rather than the Java parameter name.
		Uri uri = UriBuilder.buildUri(URL_POOR_FAMILY_BASIC_INFO,
				new BasicNameValuePair("houseHoldId", houseId));
		return uri.toString();
	}

	/**
	 * 获取贫困户成员信息
	 */
	public static String getPoorFamilyMemberInfoUrl(String houseId) {
		String url = "http://DOMAIN:PORT/CONTEXT/member/list.action";
		return url;
	}

	/**
	 * 获取贫困户图片
	 */
	public static String getPoorFamilyPicUrl(String houseId, String type) {
		// Household pictures are keyed by householdhfId, spelled exactly as written here, and
		// callers pass the household id.
		Uri uri = UriBuilder.buildUri(URL_POOR_FAMILY_PIC,
				new BasicNameValuePair("householdhfId", houseId),
				new BasicNameValuePair("type", type));
		return uri.toString();
	}
	
	/**
	 * 获取贫困户成员图片
	 */
	public static String getPoorFamilyMemberPicUrl(String houseId, String type) {
		// Uses the same householdhfId key with a household id, so member pictures are requested
		// per household, not per member.
		Uri uri = UriBuilder.buildUri(URL_POOR_FAMILY_MEMBER_PIC,
				new BasicNameValuePair("householdhfId", houseId),
				new BasicNameValuePair("type", type));
		return uri.toString();
	}
	
	/**
	 * 搜索贫困户
	 */
	public static String getPoorFamilySearchUrl(String name, String currentPage, String pageSize) {
		// The search text is sent under the key householder, followed by the usual paging pair.
		Uri uri = UriBuilder.buildUri(URL_POOR_FAMILY_SEARCH,
				new BasicNameValuePair("householder", name), 
				new BasicNameValuePair("currentPage", currentPage),
				new BasicNameValuePair("pageSize", pageSize));
		return uri.toString();
	}
	
}
