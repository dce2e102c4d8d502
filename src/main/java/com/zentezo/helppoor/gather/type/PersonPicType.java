/*
 * Deprecated integer codes for family-member photos.
 */
package com.zentezo.helppoor.gather.type;

@Deprecated
public class PersonPicType {

    /**
     * Each value is 300 plus the FamilyPictureCountTypeClass constant of the same name, e.g.
     * STUDENT_CARD 306 against 6, and OTHER 399 against 99.
     */
    public static final int DISABILILY_CERTIFICATE = 301; // 残疾人证
    public static final int LOW_INCOME_CERTIFICATE = 302; // 贫困户证
    public static final int LOW_INCOME_BANKBOOK = 303; // 贫困户证存折
    public static final int FIVE_GUARANTEE_CERTIFICATE = 304; // 五保证
    public static final int FIVE_GUARANTEE_BANKBOOK = 305; // 五保证存折
    public static final int STUDENT_CARD = 306; // 学生卡
    public static final int PERSON_PHOTO = 307; // 人物照片
    public static final int PERSON_CERTIFICATE = 308; // 人物身份证
    public static final int SOCIAL_SECURITY_CARD = 309; // 社保卡
    public static final int PENSION_BANKBOOK = 310; // 养老存折
    public static final int OTHER = 399; // 其他

}
