/*
 * Holds the integer request tags for each kind of photo gathering, string file-type codes grouped
 * by subject, each group with its own typeId, and integer category numbers for the picture
 * screens. getServerPicType turns a file-type code into a number by parsing everything after its
 * first three characters. For the family-member codes and some family and village codes, that
 * number equals a picture-screen category constant, e.g. "C01008" gives 8, which is
 * FamilyPictureCountTypeClass.PERSON_CERTIFICATE.
 */
package com.zentezo.helppoor.gather.type;

import android.text.TextUtils;

public class GatherPicType {

	/**
	 * The request tags are the distinct values 1 through 7, one for each kind of gathering named
	 * in the comments.
	 */
	public static final int FAMILY_TAG = 1;// 收集贫困户资料 的 请求标记
	public static final int VILLAGET_TAG =2;// 收集村资料 的 请求标记
	public static final int FAMILY_MEMBER_TAG = 3;// 收集贫困户成员 的 请求标记
	public static final int VILLAGET_PROJECT_TAG = 4;// 收集村规划项目 的 请求标记
	public static final int FAMILY_PROJECT_TAG = 5;// 收集贫困户规划项目 的 请求标记
	public static final int DYNAMICDY_TAG = 6;// 脱贫动态的 请求标记
	public static final int HELP_POOR_MEET_TAG = 7;// 扶贫例会的 请求标记
	

	/**
	 * Returns 0 for null or empty input, for codes of four characters or fewer, and when the text
	 * after the third character is not all digits. Examples: "B03003" leaves "003", giving 3;
	 * "B01000" leaves "000", giving 0. A digit suffix too large for an int makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static int getServerPicType(String fileType) {
		int type = 0; // 默认无的时候为0
		// More than four characters are required, so the parsed suffix has at least two
		// characters; the five-character "B0601" passes and leaves "01", giving 1.
		if (!TextUtils.isEmpty(fileType) && fileType.length() > 4) {
			String sourceType = fileType.substring(3, fileType.length());
			if (!TextUtils.isEmpty(sourceType)&& TextUtils.isDigitsOnly(sourceType)) {
				type = Integer.valueOf(sourceType);
			}
		}
		return type;
	}
	
	/**
	 * 注：fileType的前三位代表 请求标记
	 * 贫困户资料 部分类型
	 */
	public static class FamilyInfoClass {
		/**
		 * The B030xx codes parse to the HousePictureCountTypeClass value of matching name (B03001
		 * gives 1, B03002 gives 2, B03003 gives 3, B03099 gives 99); the B0x000 codes parse to 0.
		 */
		public static final int typeId = 200001;
		public static final String A_FAMILY_HEAD = "B03003";//户主头像
		public static final String B_FAMILY_HEAD_ID = "B03001";//户主身份证
		public static final String C_FAMILY_BOOK = "B03002";//户口本
		public static final String D_FAMILY_OTHER = "B03099";//其他
		public static final String E_FAMILY_NEWFAMILY_EVIDENCE = "B01000";//新家证明材料(新家照片)
		public static final String F_FAMILY_HOUSE_DANGERlEVER_EVIDENCE = "B02000";//危房证明材料(危房照片)
		public static final String H_FAMILY_OVER_HELP_DYNAMIC = "B05000";//脱贫动态
		public static final String I_FAMILY_HELP_DYNAMIC = "B04000";//扶贫动态
	}
	
	/**
	 * 3 贫困户成员相片 部分类型
	 */
	public static class FamilyMemberInfoClass {
		public static final int typeId = 300001;
		/**
		 * Every code here ends in the same number as the FamilyPictureCountTypeClass constant of
		 * the same name, so getServerPicType maps one set onto the other, e.g. "C01099" gives 99,
		 * which is OTHER.
		 */
		public static final String A_DISABILILY_CERTIFICATE = "C01001"; // 残疾人证
		public static final String B_LOW_INCOME_CERTIFICATE = "C01002"; // 贫困户证
		public static final String C_LOW_INCOME_BANKBOOK = "C01003"; // 贫困户证存折
		public static final String D_FIVE_GUARANTEE_CERTIFICATE = "C01004"; // 五保证
		public static final String E_FIVE_GUARANTEE_BANKBOOK = "C01005"; // 五保证存折
		public static final String F_STUDENT_CARD = "C01006"; // 学生卡
		public static final String G_PERSON_PHOTO = "C01007"; // 人物照片
		public static final String H_PERSON_CERTIFICATE = "C01008"; // 人物身份证
		public static final String I_SOCIAL_SECURITY_CARD = "C01009"; // 社保卡
		public static final String J_PENSION_BANKBOOK = "C01010"; // 养老存折
		public static final String K_OTHER = "C01099"; // 其他
	}
	
	/**
	 * 规划项目类型(村级)
	 */
	public static class VillagePlanPolicyProjectClass {
		public static final int typeId = 100003; 
		/**
		 * The same three strings appear in PlanPolicyType and in VillagePicType's project
		 * constants.
		 */
		public static final String A_PLANPOLICY_PROJECT_BEFORE = "A04001"; // 项目前
		public static final String B_PLANPOLICY_PROJECT_PROCESS = "A04002"; // 项目中
		public static final String C_PLANPOLICY_PROJECT_AFTER = "A04003"; // 项目后
	}
	
	/**
	 * 规划通用证明材料(村级)type
	 */
	public static class VillagePlanPolicyClass {
		public static final int typeId = 100002;
		public static final String B_PLANPOLICY_PROJECT_COMMON_PROOF_MATERIAL = "A06000"; // 通用证明材料
	}
	
	/**
	 * 规划项目类型(户级)
	 */
	public static class FamilyPlanPolicyProjectClass {
		public static final int typeId = 200003;
		/**
		 * Five characters long, unlike the six-character codes elsewhere; getServerPicType still
		 * accepts them and gives 1, 2 and 3.
		 */
		public static final String A_PLANPOLICY_PROJECT_BEFORE = "B0601"; // 项目前
		public static final String B_PLANPOLICY_PROJECT_PROCESS = "B0602"; // 项目中
		public static final String C_PLANPOLICY_PROJECT_AFTER = "B0603"; // 项目后
	}
	
	/**
	 * 规划通用证明材料(户级)
	 */
	public static class FamilyPlanPolicyClass {
		public static final int typeId = 200002;
		public static final String B_PLANPOLICY_PROJECT_COMMON_PROOF_MATERIAL = "B08000"; // 通用证明材料
	}
	
	/**
	 * 村资料 部分类型(村级)
	 */
	public static class VillageInfoClass {
		public static final int typeId = 100001;
		/**
		 * Only A01001 and A01099 parse to VillagePictureCountTypeClass values (1 and 99); the
		 * other codes end in 000 and parse to 0, not to their screen category numbers.
		 */
		public static final String A_LEADER_PHOTO = "A01001";//村第一书记
		public static final String B_LEADER_MANAGER_PHOTO = "C02000";//第一书记工作动态照片
		public static final String C_HELP_MEETING_PHOTO = "A03000";//驻村工作队例会照片
		public static final String D_VILLAGE_DYNAMIC_PHOTO = "A02000";//扶贫动态照片（扶贫文件、会议纪要、文档等资料扫描件或图片）
		public static final String E_OTHER = "A01099";//其他
	}
	
	/**
	 * 贫困户（户级）
	 */
	public static class HousePictureCountTypeClass {
		/**
		 * Each category class uses 99 for its "other" category, the same number the 099-suffixed
		 * codes parse to.
		 */
		public static final int FAMILY_HEAD_ID = 1;                   //户主身份证
		public static final int FAMILY_BOOK = 2;                      //户口本
		public static final int FAMILY_HEAD_PHOTO = 3;                //户主照片
		public static final int FAMILY_NEWFAMILY_EVIDENCE = 4;        //新家证明材料
		public static final int FAMILY_HOUSE_DANGERlEVER_EVIDENCE = 5;//危房证明材料
		public static final int FAMILY_OVER_HELP_DYNAMIC = 6;         //脱贫动态
		public static final int FAMILY_HELP_DYNAMIC = 7;              //扶贫动态
		public static final int FAMILY_OTHER = 99;                    //其它
	}
	
	/**
	 * 村图片资料界面照片分类（村级）
	 */
	public static class VillagePictureCountTypeClass {
		public static final int LEADER_PHOTO = 1;                     //驻村第一书记照片
		public static final int LEADER_MANAGER_PHOTO = 2;             //第一书记工作动态照片
		public static final int VILLAGE_DYNAMIC_PHOTO = 3;            //村级扶贫动态
		public static final int HELP_MEETING_PHOTO = 4;               //驻村工作队例会照片
		public static final int OTHER = 99;                           //其他
	}
	
	/**
	 * 贫困户资料界面照片分类（户级）
	 */
	public static class FamilyPictureCountTypeClass {
		public static final int DISABILILY_CERTIFICATE = 1;           //残疾人证
		public static final int LOW_INCOME_CERTIFICATE = 2;           //贫困户证
		public static final int LOW_INCOME_BANKBOOK = 3;              //贫困户证存折
		public static final int FIVE_GUARANTEE_CERTIFICATE = 4;       //五保证
		public static final int FIVE_GUARANTEE_BANKBOOK = 5;          //五保证存折
		public static final int STUDENT_CARD = 6;                     //学生卡
		public static final int PERSON_PHOTO = 7;                     //个人照片
		public static final int PERSON_CERTIFICATE = 8;               //人物身份证
		public static final int SOCIAL_SECURITY_CARD = 9;             //社保卡
		public static final int PENSION_BANKBOOK = 10;                //养老存折
		public static final int OTHER = 99;                           //其他
	}
}
