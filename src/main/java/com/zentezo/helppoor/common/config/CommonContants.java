/*
 * Shared compile-time constants: request parameter names, result and update-state codes, Intent
 * extra keys, shared-preference keys, navigation type codes and tab identifiers, with no behavior
 * of their own. Because static final strings and ints are inlined into every class that reads
 * them, changing a value only takes effect in callers that are recompiled. A key written by one
 * screen and read by another must use the same constant on both sides, or the read finds nothing.
 */
package com.zentezo.helppoor.common.config;

public class CommonContants {

	/**
	 * Literal parameter names; each string here is the exact key that code building or reading
	 * parameters will use, so renaming a value changes that key everywhere.
	 */
	public static final String PARAM_IMSI = "imsi";
	public static final String PARAM_UN = "un";
	public static final String PARAM_PW= "pw";
	public static final String PARAM_FILE= "file";
	public static final String PARAM_MOBILE = "mobile";
	public static final String PARAM_TOKEN = "tk";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_REQUESTID= "requestId";
	public static final String PARAM_VERSION= "version";
	public static final String PARAM_TIMESTAMP= "timestamp";
	public static final String PARAM_NEWS_SHOW_COUNT= "count";

	/**
	 * Three consecutive states 0, 1 and 2, in the order unloaded, loading, loaded.
	 */
	public static final int UPDATE_STATE_UNLOAD = 0;
	public static final int UPDATE_STATE_LOADING = 1;
	public static final int UPDATE_STATE_LOADED = 2;
	
	/**
	 * Result codes: 0 for failure and 1 for success.
	 */
	public static final int RESULT_FAIL = 0;
	public static final int RESULT_OK = 1;
	
	/**
	 * "扶贫户异动"-"每年脱贫户年度帮扶计划"
	 * 提交单个"帮扶计划"之间的json传递
	 */
	public static final String KEY_POOR_FAMILY_YEAR_HELP_PLAN_TRANS = "helpplan";
	
	/**
	 * Each Intent key value in this block differs from every other one, so several can be put into
	 * one Intent or Bundle without one overwriting another.
	 */
	public static final String KEY_INTENT_LOCATION_INFO = "key_intent_location_info";
	public static final String KEY_INTENT_COUNTYR_INFO = "key_intent_countyr_info";
	public static final String KEY_INTENT_HELP_PROJECT_IS_RESIDENCE_TYPE = "key_intent_help_project_is_residence_type";
	public static final String KEY_INTENT_HELP_PROJECT_ITEM = "key_intent_help_project_item";
	public static final String KEY_INTENT_HELP_PROJECT_LIST = "key_intent_help_project_list";
	public static final String KEY_INTENT_HELP_PROJECT_ENTITY = "key_intent_help_project_entity";
	public static final String KEY_INTENT_VILLAGE_FUND = "key_intent_village_fun";
	public static final String KEY_INTENT_VILLAGEITEM = "key_intent_villageitem";//为key_village选择村的时候使用
	public static final String KEY_INTENT_FAMILY_INFO= "key_intent_family_info";
	public static final String KEY_INTENT_FAMILY_MEMBER_INFO= "key_intent_family_member_info";
	public static final String KEY_INTENT_FAMILYMEMBER_ID="familyMemberItem_ID";
	public static final String KEY_INTENT_FAMILYMEMBER_NAME="familyMemberItem_name";
	public static final String KEY_INTENT_HOUSE_LIST_ITEM = "houseHoldlistItem";
	
	/**
	 * Keys for photo type, photo name, upload views, residence search and dropped-poor type
	 * extras, still distinct from the keys above.
	 */
	public static final String KEY_INTENT_PHOTO_TYPE_CLASS = "key_intent_photo_type_class";
	public static final String KEY_INTENT_PHOTO_NAME = "photo_name";
	public static final String KEY_INTENT_UPLOAD_PHOTO_TAG = "key_intent_upload_photo_tag";
	public static final String KEY_INTENT_UPDATE_VIEW = "update_view";
	public static final String KEY_INTENT_UPLOADVIEW_TEXT1 = "key_intent_uploadview_text1";
	public static final String KEY_INTENT_UPLOADVIEW_TEXT2 = "key_intent_uploadview_text2";
	public static final String KEY_INTENT_RESIDENCE_SEARCH = "key_intent_residence_search";
	public static final String KEY_INTENT_RESIDENCE_ID = "key_intent_residence_id";
	public static final String KEY_INTENT_GATHER_PIC_TYPE = "key_intent_gather_pic_type";
	public static final String KEY_INTENT_COUNTRY_ID = "key_intent_country_id";
	public static final String KEY_INTENT_DROPPOOR_TYPE = "key_intent_droppoor_TYPE";
	
	/**
	 * Keys for photo descriptions and for the navigation type; KEY_NAV_TYPE carries one of the
	 * NAV_TYPE_ ints declared below.
	 */
	public static final String KEY_MEETING_PHOTO_DESCRIBLED = "key_meeting_photo_describle";
	public static final String KEY_RECORD_PHOTO_DESCRIBLED = "key_record_photo_describle";
	public static final String KEY_NAV_TYPE = "nav_type";
	
	/**
	 * Shared-preference keys for login data; the values are plain names, so a saved entry can be
	 * found again only under the same string.
	 */
	public static final String KEY_SP_LOGIN = "sp_login";
	public static final String KEY_SP_LOGIN_TK = "key_sp_login_tk";
	public static final String KEY_LOGIN_BNPWKEY = "login_key";
	
	public static final String KEY_IS_ON_MORE_SHOW_NOTICE= "key_is_on_more_show_notice";
	/**
	 * Navigation type codes 0 to 3, each distinct, for use as the value stored under KEY_NAV_TYPE.
	 */
	public static final int NAV_TYPE_MAP = 0;
	public static final int NAV_TYPE_CONTACT = 1;
	public static final int NAV_TYPE_SEARCH = 2;
	public static final int NAV_TYPE_VPCLUB = 3; 
	
	/**
	 * 标题名称
	 */
	public static final String KEY_HELP_PLAN_TITLE = "title";
	
	/**
	 * String identifiers for the collect and query tabs; two tab types compare equal only when
	 * their values match.
	 */
	public final static String TAB_TYPE_COLLECT = "tab_type_collect";
	public final static String TAB_TYPE_QUERY = "tab_type_query";
	
	/** 该key 决定是否隐藏功能提示 */
	public static final String CONTANTS_IS_HIDE_FUN_TIPS = "contants_is_hide_fun_tips";

}
