/*
 * Deprecated string codes for village photos; GatherPicType's village classes define every value
 * again except A05000.
 */
package com.zentezo.helppoor.gather.type;

/**
 * 扶贫村图片（非文档）类型
 *
 */
@Deprecated
public class VillagePicType {
	//扶贫村资料
	public static final String LEADER_PHOTO = "A01001";//第一书记
	//A01099 用于其他
	public static final String OTHER = "A01099";
	
	
	//第一书记工作动态
	public static final String LEADER_MANAGER_PHOTO = "C02000";
	
	//工作队会议
	public static final String HELP_MEETING_PHOTO = "A03000";
	
	//村级扶贫动态
	public static final String VILLAGE_DYNAMIC_PHOTO = "A02000"; 
		
	//开始规划项目
	public static final String VILLAGE_PROJECT_BEFORE = "A04001";//项目前
	public static final String VILLAGE_PROJECT_PROCESS = "A04002";//项目中
	public static final String VILLAGE_PROJECT_AFTER = "A04003";//项目后


	/**
	 * getServerPicType parses this code, like the other codes here ending in 000, to 0.
	 */
	public static final String VILLAGE_PROJECT_PRIVATE_PROOF_MATERIAL = "A05000";//专用证明材料
	public static final String VILLAGE_PROJECT_COMMON_PROOF_MATERIAL = "A06000";//通用证明材料
	
	

}
