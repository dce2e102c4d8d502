/*
 * Code-to-label tables for the poor-household list. The static maps stay empty until getInstants
 * or the constructor runs initPoorListMap, and calling it again only puts identical entries back.
 */
package com.zentezo.helppoor.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 贫困户列表属性常量对象
 */
public class PoorListAttrContants{

	public static Map<String,String> mPoorPropertyMap = new HashMap<String, String>();							//贫困户属性
	public static Map<String,String> mPoorReasonMap = new HashMap<String, String>();							//贫困户原因
	
	public static PoorListAttrContants mInstants;
	/**
	 * 获取该类单例对象
	 * @return Instants
	 */
	public static PoorListAttrContants getInstants(){
		if(mInstants == null){
			mInstants = new PoorListAttrContants();
		}
		return mInstants;
	}
	
	
	public PoorListAttrContants(){
		initPoorListMap();
	}
	
	/**
	 * Public, so it can be called directly, and each call puts the same keys with the same values
	 * again.
	 */
	public void initPoorListMap(){
		// Property codes go up in steps of ten, "10" to "30"; any other code gives null.
		mPoorPropertyMap.put("10", "一般贫困户");
		mPoorPropertyMap.put("20", "低保贫困户");
		mPoorPropertyMap.put("30", "五保贫困户");
		
		
		
		// "0" means not filled in; Y01 to Y12 share their labels with poorReasonArray positions 1
		// to 12.
		mPoorReasonMap.put("0", "未填写");
		mPoorReasonMap.put("Y01", "因病");
		mPoorReasonMap.put("Y02", "因残");
		mPoorReasonMap.put("Y03", "因学");
		mPoorReasonMap.put("Y04", "因灾");
		mPoorReasonMap.put("Y05", "缺土地");
		mPoorReasonMap.put("Y06", "缺水");
		mPoorReasonMap.put("Y07", "缺技术");
		mPoorReasonMap.put("Y08", "缺劳力");
		mPoorReasonMap.put("Y09", "缺资金");
		mPoorReasonMap.put("Y10", "交通条件落后");
		mPoorReasonMap.put("Y11", "自身发展动力不足");
		mPoorReasonMap.put("Y12", "其他");
	}
	
	
	
}
