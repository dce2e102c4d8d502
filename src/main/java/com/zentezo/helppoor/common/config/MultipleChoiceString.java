/*
 * Fixed arrays for the multi-select buttons: five hex color strings plus label lists. Each label
 * is picked by its position in the array, and poorReasonArray entries 1 to 12 match the labels of
 * codes Y01 to Y12 in PoorListAttrContants.
 */
package com.zentezo.helppoor.common.config;

/**
 * 扶贫对象----->贫困户和贫困人口----多选
 */
public class MultipleChoiceString {
	
	/*多选按钮的颜色*/
	public static final String[] colorarray = {"#01ca62","#2cb7ea","#b046ec","#ffb763","#fe63a1"};
	/*贫困户属性*/
	public final static String[] poorPropertyArray = {"一般贫困户","低保贫困户","五保户贫困","无劳动能力户","水库移民","残疾户"};
	/*贫困户的原因*/
	public final static String[] poorReasonArray = {"未填写",
													"因病",
													"因残",
													"因学",
													"因灾",
													"缺土地",
													"缺水",
													"缺技术",
													"缺劳力",
													"缺资金",
													"交通条件落后",
													"自身发展动力不足",
													"其他"};
	/**
	 * House danger grades A to D at positions 0 to 3.
	 */
	public final static String[] houseDangerLevelarry={"A级","B级","C级","D级"};

}
