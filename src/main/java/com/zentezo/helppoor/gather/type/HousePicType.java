/*
 * Deprecated integer codes for household photos, numbered 201 to 204.
 */
package com.zentezo.helppoor.gather.type;

@Deprecated
public class HousePicType {
	
	public static final int HOUSE_OWER_CARDID = 201;//户主 身份证
	public static final int HOUSER_OWER_BOOKID = 202;//户口簿
	public static final int OWER_PERSON = 203;//户主照片
	public static final int HOUSER_HOME = 204;//户住宅照片
}
