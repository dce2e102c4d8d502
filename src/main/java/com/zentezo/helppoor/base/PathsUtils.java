/*
 * Mostly string keys naming the app's screens, which HPPathBrowserLauncher uses to register a
 * launcher for each; two further constants hold a package name and a web address. Each registered
 * value must stay distinct from the others.
 */
package com.zentezo.helppoor.base;

import elmero.util.Utils;

public class PathsUtils extends Utils {

	/**
	 * Values are arbitrary keys with no shared prefix rule; only the string value matters when a
	 * path is resolved, not the constant name.
	 */
	public static final String PATH_MAIN_TAB = "main_tab";

	public static final String PATH_MAIN_PAGE = "path_main_page";

	public static final String PATH_CONTACT_DETAIL = "contact_detail";

	//我的任务
	public static final String PATH_WORK_TASK = "work_tast";
	
	//资料统计
	public static final String PATH_DATA_REPORT = "path_data_report";
	//贫困户数据统计
	public static final String PATH_DATA_REPORT_OF_POOR_FAMILY =
			"path_poor_family_data_report";
	//部门通讯录
	public static final String PATH_CONTACT_DEPARTMENT = "contact_department";
	//贫困户通讯录
	public static final String PATH_CONTACT_POOR = "contact_poor";

	//我的村庄列表
	public static final String PATH_VILLAGE_LIST="village_list";
	
	//地图
	public static final String PATH_WORK_MAP = "work_map";
	
	//贫困户列表
	public static final String PATH_POOR_FAMILY_LIST="poor_list";
	//贫困户搜索页
	public static final String PATH_POOR_FAMILY_SEARCH="poor_family_search";
	//贫困户基本信息
	public static final String PATH_POOR_FAMILY_BASIC_INFO="poor_family_basic_info";
	//村庄基本信息
	public static final String PATH_VILLAGE_BASEIC_INFO="village_baseic_info";
	//贫困户帮扶规划
	public static final String PATH_POOR_HELP_PLAN="poor_help_plan";
	//帮扶计划单个计划详情
    public static final String PATH_HELP_PLAN_DETAIL="help_plan_detail";

	/**
	 * The mixed case is part of the value; this key is registered for HelpPlanAndPolicyLaucher.
	 */
	public static final String PATH_HELP_POLICY_TAB="help_policy_TAB";
	//帮扶计划库
	public static final String PATH_PLAN_POLICY_FACTORY="plan_policy_factory";
	//政策库
	public static final String PATH_ALL_POLICY_FACTORY="help_policy_factory";

	/**
	 * Registered for PlanPolicyGatherPhotoLauncher.
	 */
	public static final String PATH_PLANPOLICE_GATHER_PHOTO="path_planpolice_gatherphoto";

	public static final String PATH_HELP_POLICY_PROJECT_DETAIL="help_policy_project_detail";

	/**
	 * Registered for VillageInputFundLauncher; the next key goes to
	 * VillageInputFundDetailLauncher.
	 */
	public static final String PATH_VILLAGE_INPUT_FUND="input_fund";

	public static final String PATH_VILLAGE_INPUT_FUND_DETAIL="input_fund_detail";

	/**
	 * Registered for PoorFamilyMemberLauncher, not the basic info screen, even though the value
	 * begins with poor_family_basic.
	 */
	public static final String PATH_POOR_FAMILY_MEMBER="poor_family_basic_member";

	public static final String PATH_VPCLUB_PACKAGE_NAME = "com.vpclub.lnyp";

	public static final String PATH_VPCLUB_HTML5_URL = "http://lnyph5.vpclub.cn/newactivity/index.html";

	/**
	 * This key goes to VillageGatherPhotoLauncher and the next one to UploadLocationLauncher.
	 */
	public static final String PATH_VILLAGE_GATHER_PHOTO = "path_village_gather_photo";
	public static final String PATH_UPLOAD_LOCATION_INFO = "path_upload_location_info";
	// 户主照片采集
	public static final String PATH_HOUSEHOLD_GATHER_PHOTO = "path_household_gather_photo";
	// 家庭成员照片采集
	public static final String PATH_FAMILYMEMBER_GATHER_PHOTO = "path_familymember_gather_photo";
	// 家庭成员列表
	public static final String PATH_GATHER_FAMILYMEMBER_LIST = "PATH_FAMILYMEMBER_LIST";

	// 后台正在上传数据
	public static final String PATH_UPLOADING = "uploading";
	//个人中心
	public static final String PATH_PERSON_CENTER="person_center";

    //建议与反馈
    public static final String PATH_FEEDBACK="path_feedback";

	/**
	 * Registered for UploadVillageLocationLauncher, the last binding in HPPathBrowserLauncher's
	 * table.
	 */
	public static final String PATH_VILLAGE_LOCATION_GATHER = "path_village_location_gather";
}
