/*
 * Deprecated string codes for village plan-project photos and proof materials.
 */
package com.zentezo.helppoor.gather.type;

/**
 * 规划项目图片（非文档）类型
 *
 */
@Deprecated
public class PlanPolicyType {
	//开始规划项目
	public static final String PLANPOLICY_PROJECT_BEFORE = "A04001";//项目前
	public static final String PLANPOLICY_PROJECT_PROCESS = "A04002";//项目中
	public static final String PLANPOLICY_PROJECT_AFTER = "A04003";//项目后
	
	/**
	 * A05000 has no counterpart in GatherPicType; A06000 matches VillagePlanPolicyClass.
	 */
	public static final String PLANPOLICY_PROJECT_PRIVATE_PROOF_MATERIAL = "A05000";//专用证明材料
	public static final String PLANPOLICY_PROJECT_COMMON_PROOF_MATERIAL = "A06000";//通用证明材料

}
