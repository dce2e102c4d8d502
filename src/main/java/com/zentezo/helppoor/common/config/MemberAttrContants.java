/*
 * Code-to-label lookup tables for household member attributes, each mapping a string code to its
 * Chinese display text. The static maps start empty and are filled only by the constructor, which
 * getInstants runs on its first call, so getInstants must be called before any map is read, or
 * every get returns null. Later constructions put the same keys with the same values again, which
 * leaves the map contents unchanged. Codes a map doesn't hold, such as "2" for sex, give null.
 */
package com.zentezo.helppoor.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 家庭成员属性常量对象
 */
public class MemberAttrContants{

	/**
	 * Keys are the raw codes; for example mMemberSexMap.get("1") returns "女" and get("0") returns
	 * "男".
	 */
	public static Map<String,String> mMemberSexMap = new HashMap<String, String>();								//0：男    1：女
	public static Map<String,String> mRelativeMap = new HashMap<String, String>();								//与户主关系
	public static Map<String,String> mNationalityMap = new HashMap<String, String>();							//民族
	public static Map<String,String> mProticalMap = new HashMap<String, String>();								//政治面貌
	public static Map<String,String> mEducationMap = new HashMap<String, String>();								//文化程度
	public static Map<String,String> mInSchoolMap = new HashMap<String, String>(); 								//在校就学
	public static Map<String,String> mhealthStatusMap = new HashMap<String, String>(); 							//健康状况
	public static Map<String,String> mWorkAbilityMap = new HashMap<String, String>(); 							//劳动能力
	public static Map<String,String> mWorkStatusMap = new HashMap<String, String>(); 							//劳动状况
	
	/**
	 * Yes/no maps that share one scheme: "0" maps to 否 and "1" maps to 是.
	 */
	public static Map<String,String> mInArmyMap = new HashMap<String, String>(); 								//是否现役
	public static Map<String,String> mHaveIllnessInsMap = new HashMap<String, String>(); 						//是否享受重大疾病保险
	public static Map<String,String> mSkillSchoolWillMap = new HashMap<String, String>(); 						//是否有学校教育意愿
	public static Map<String,String> mHaveEmployeeInsMap = new HashMap<String, String>(); 						//是否享受职工医疗保险
	public static Map<String,String> mHaveCountryMedInsMap = new HashMap<String, String>(); 					//是否享受城乡医疗保险
	public static Map<String,String> mHaveResidentInsMap = new HashMap<String, String>(); 						//是否享受城镇居民医疗保险
	
	/**
	 * Public and non-final, so code outside can replace or clear the instance that getInstants
	 * returns.
	 */
	public static MemberAttrContants mInstants;
	/**
	 * 获取该类单例对象
	 * @return Instants
	 */
	public static MemberAttrContants getInstants(){
		// The first call creates the instance, and through it fills every map; later calls return
		// that same object without filling the maps again.
		if(mInstants == null){
			mInstants = new MemberAttrContants();
		}
		return mInstants;
	}
	
	
	/**
	 * Each new instance refills the shared static maps, because the maps belong to the class and
	 * not to the object.
	 */
	public MemberAttrContants(){
		initMemberInfoMap();
	}
	
	/**
	 * Fills all fifteen maps; nothing in this class ever removes an entry.
	 */
	private void initMemberInfoMap(){
		mMemberSexMap.put("0", "男");
		mMemberSexMap.put("1", "女");

		// Relation codes run G00 to G19 in sequence and then jump to G99 for other, so a code such
		// as G20 gives null.
		mRelativeMap.put("G00", "户主");
		mRelativeMap.put("G01", "配偶");
		mRelativeMap.put("G02", "子");
		mRelativeMap.put("G03", "女");
		mRelativeMap.put("G04", "儿媳");
		mRelativeMap.put("G05", "女婿");
		mRelativeMap.put("G06", "孙子");
		mRelativeMap.put("G07", "孙女");
		mRelativeMap.put("G08", "外孙子");
		mRelativeMap.put("G09", "外孙女");
		mRelativeMap.put("G10", "父");
		mRelativeMap.put("G11", "母");
		mRelativeMap.put("G12", "岳父");
		mRelativeMap.put("G13", "岳母");
		mRelativeMap.put("G14", "公公");
		mRelativeMap.put("G15", "婆婆");
		mRelativeMap.put("G16", "祖父");
		mRelativeMap.put("G17", "祖母");
		mRelativeMap.put("G18", "外祖父");
		mRelativeMap.put("G19", "外祖母");
		mRelativeMap.put("G99", "其他");

		// Ethnicity codes run Z01 to Z56 with no gaps, 56 entries in all.
		mNationalityMap.put("Z01", "汉族");
		mNationalityMap.put("Z02", "苗族");
		mNationalityMap.put("Z03", "壮族");
		mNationalityMap.put("Z04", "蒙古族");
		mNationalityMap.put("Z05", "回族");
		mNationalityMap.put("Z06", "傣族");
		mNationalityMap.put("Z07", "傈僳族");
		mNationalityMap.put("Z08", "藏族");
		mNationalityMap.put("Z09", "朝鲜族");
		mNationalityMap.put("Z10", "高山族");
		mNationalityMap.put("Z11", "纳西族");
		mNationalityMap.put("Z12", "布朗族");
		mNationalityMap.put("Z13", "阿昌族");
		mNationalityMap.put("Z14", "怒族");
		mNationalityMap.put("Z15", "鄂温克族");
		mNationalityMap.put("Z16", "鄂伦春族");
		mNationalityMap.put("Z17", "赫哲族");
		mNationalityMap.put("Z18", "门巴族");
		mNationalityMap.put("Z19", "白族");
		mNationalityMap.put("Z20", "保安族");
		mNationalityMap.put("Z21", "布依族");
		mNationalityMap.put("Z22", "达斡尔族");
		mNationalityMap.put("Z23", "德昂族");
		mNationalityMap.put("Z24", "东乡族");
		mNationalityMap.put("Z25", "侗族");
		mNationalityMap.put("Z26", "独龙族");
		mNationalityMap.put("Z27", "俄罗斯族");
		mNationalityMap.put("Z28", "哈尼族");
		mNationalityMap.put("Z29", "哈萨克族");
		mNationalityMap.put("Z30", "基诺族");
		mNationalityMap.put("Z31", "京族");
		mNationalityMap.put("Z32", "景颇族");
		mNationalityMap.put("Z33", "柯尔克孜");
		mNationalityMap.put("Z34", "拉祜族");
		mNationalityMap.put("Z35", "黎族");
		mNationalityMap.put("Z36", "珞巴族");
		mNationalityMap.put("Z37", "满族");
		mNationalityMap.put("Z38", "毛南族");
		mNationalityMap.put("Z39", "仫佬族");
		mNationalityMap.put("Z40", "普米族");
		mNationalityMap.put("Z41", "羌族");
		mNationalityMap.put("Z42", "撒拉族");
		mNationalityMap.put("Z43", "畲族");
		mNationalityMap.put("Z44", "水族");
		mNationalityMap.put("Z45", "塔吉克族");
		mNationalityMap.put("Z46", "塔塔尔族");
		mNationalityMap.put("Z47", "土家族");
		mNationalityMap.put("Z48", "佤族");
		mNationalityMap.put("Z49", "维吾尔族");
		mNationalityMap.put("Z50", "乌孜别克族");
		mNationalityMap.put("Z51", "锡伯族");
		mNationalityMap.put("Z52", "瑶族");
		mNationalityMap.put("Z53", "裕固族");
		mNationalityMap.put("Z54", "彝族");
		mNationalityMap.put("Z55", "土族");
		mNationalityMap.put("Z56", "仡佬族");

		// Political status codes M01 to M14.
		mProticalMap.put("M01", "中共党员");
		mProticalMap.put("M02", "中共预备党员");
		mProticalMap.put("M03", "共青团员");
		mProticalMap.put("M04", "民革会员");
		mProticalMap.put("M05", "民盟会员");
		mProticalMap.put("M06", "民建会员");
		mProticalMap.put("M07", "民进会员");
		mProticalMap.put("M08", "农工党党员");
		mProticalMap.put("M09", "九三学社社员");
		mProticalMap.put("M10", "民盟盟员");
		mProticalMap.put("M11", "台盟盟员");
		mProticalMap.put("M12", "中国致公党");
		mProticalMap.put("M13", "无党派民主人士");
		mProticalMap.put("M14", "群众");

		// Education codes "0" to "7", where "0" means not filled in.
		mEducationMap.put("0", "未填写");
		mEducationMap.put("1", "文盲或半文盲");
		mEducationMap.put("2", "小学");
		mEducationMap.put("3", "初中");
		mEducationMap.put("4", "高中（含职业高中、技校）");
		mEducationMap.put("5", "中专（含中等职业学校）");
		mEducationMap.put("6", "大专以上（含高职或高等学校）");
		mEducationMap.put("7", "学龄儿童");

		// Here "0" means in school, the opposite sense of the "0" to 否 yes/no maps below.
		mInSchoolMap.put("0", "在校");
		mInSchoolMap.put("1", "非在校");
		
		// Health codes "0" to "5", where "0" means not filled in.
		mhealthStatusMap.put("0", "未填写");
		mhealthStatusMap.put("1", "健康");
		mhealthStatusMap.put("2", "体弱多病");
		mhealthStatusMap.put("3", "长期慢性病");
		mhealthStatusMap.put("4", "患有大病");
		mhealthStatusMap.put("5", "残疾人");
		
		// Work ability has no "0" entry, so a "0" code looks up as null.
		mWorkAbilityMap.put("1", "劳动力");
		mWorkAbilityMap.put("2", "丧失劳动力");
		mWorkAbilityMap.put("3", "无劳动力");
		
		// Work status codes run "1" to "5", then "9" for other; "6" to "8" give null.
		mWorkStatusMap.put("1", "在家务农");
		mWorkStatusMap.put("2", "乡(镇)内务工");
		mWorkStatusMap.put("3", "乡(镇)外县内务工");
		mWorkStatusMap.put("4", "县外省内务工");
		mWorkStatusMap.put("5", "省外务工");
		mWorkStatusMap.put("9", "其他");
		
		
		mInArmyMap.put("0", "否");
		mInArmyMap.put("1", "是");
		
		mHaveIllnessInsMap.put("0", "否");
		mHaveIllnessInsMap.put("1", "是");
		
		// "0" means no willingness and "1" means willing.
		mSkillSchoolWillMap.put("0", "无意愿");
		mSkillSchoolWillMap.put("1", "有意愿");
		
		mHaveEmployeeInsMap.put("0", "否");
		mHaveEmployeeInsMap.put("1", "是");
		
		mHaveResidentInsMap.put("0", "否");
		mHaveResidentInsMap.put("1", "是");
		
		mHaveCountryMedInsMap.put("0", "否");
		mHaveCountryMedInsMap.put("1", "是");
	}
	
	
	
}
