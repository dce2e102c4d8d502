/*
 * Serializable bean for one household member. It stores raw code strings for attributes such as
 * sex, relation, nationality, education, health, work and insurance status. Many getters return
 * not the field but the entry for it in a static map of MemberAttrContants, calling getInstants()
 * before each lookup. The other getters, such as identity, work years, training and pension,
 * return the field as stored. Because setters take codes and translating getters give back mapped
 * values, a get-then-set round trip stores the mapped text in place of the code.
 */
package com.zentezo.helppoor.entity;

import com.zentezo.helppoor.common.config.MemberAttrContants;

import java.io.Serializable;
import java.util.List;

public class PoorFamilyMemberEntity implements Serializable {
    /**
     * An int, defaulting to 0, unlike the mostly String fields below.
     */
    private int gather_number;
    private String residence_id;
    private String member_sex;
    private String identity_type;
    private String identity_no;
    private String nationality;
    private String relative;
    private String protical;
    private String education;
    private String in_school;
    private String health_status;
    private String work_ability;
    private String work_status;
    private String work_years;
    private String in_army;
    private String have_illness_ins;
    /**
     * The field and accessor names are spelled as they stand here, so any mapping by name must
     * match them exactly.
     */
    private String meneber_name;
    private String skill_school_will;
    private String training_req;
    private String skill_info;
    private String work_will;
    private String work_expect;
    private String have_employee_ins;
    private String have_country_med_ins;
    private String have_resident_ins;
    private String penson_level;
    /**
     * Stored and returned by reference with no copy, and null until set.
     */
    private List<PhotoEntity> pictures;
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PhotoEntity> getPictures() {
        return pictures;
    }

    public void setPictures(List<PhotoEntity> pictures) {
        this.pictures = pictures;
    }

    public int getGather_number() {
        return gather_number;
    }

    public void setGather_number(int gather_number) {
        this.gather_number = gather_number;
    }

    public String getMember_sex() {
        // Runs before the static map read on the next line; every translating getter in this class
        // keeps the same order.
        MemberAttrContants.getInstants();
        // The ""+ prefix turns a null field into the key "null" rather than null, so an unset sex
        // is looked up as that four-letter string.
        String temp = MemberAttrContants.mMemberSexMap.get(""+member_sex);
        return temp;
    }

    public void setMember_sex(String member_sex) {
        this.member_sex = member_sex;
    }

    /**
     * Returned raw, with no map lookup, unlike the sex and relation getters around it.
     */
    public String getIdentity_type() {
        return identity_type;
    }

    public void setIdentity_type(String identity_type) {
        this.identity_type = identity_type;
    }

    public String getIdentity_no() {
        return identity_no;
    }

    public void setIdentity_no(String identity_no) {
        this.identity_no = identity_no;
    }

    public String getRelative() {
        MemberAttrContants.getInstants();
        // Same pattern as getMember_sex, but using the relation map: the stored code goes in and
        // the map's value comes out.
        String temp = MemberAttrContants.mRelativeMap.get(""+relative);
        return temp;
    }

    public void setRelative(String relative) {
        this.relative = relative;
    }

    public String getNationality() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mNationalityMap.get(""+nationality);
        return temp;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getProtical() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mProticalMap.get(""+protical);
        return temp;
    }

    public void setProtical(String protical) {
        this.protical = protical;
    }

    /**
     * Translated through mEducationMap, whereas HouseholdItems.getEducation returns its own
     * education field untranslated.
     */
    public String getEducation() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mEducationMap.get(""+education);
        return temp;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getIn_school() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mInSchoolMap.get(""+in_school);
        return temp;
    }

    public void setIn_school(String in_school) {
        this.in_school = in_school;
    }

    public String getHealth_status() {
        MemberAttrContants.getInstants();
        // The map field is named with a lowercase "h" and must be referenced exactly as written.
        String temp = MemberAttrContants.mhealthStatusMap.get(""+health_status);
        return temp;
    }

    public void setHealth_status(String health_status) {
        this.health_status = health_status;
    }

    public String getWork_ability() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mWorkAbilityMap.get(""+work_ability);
        return temp;
    }

    public void setWork_ability(String work_ability) {
        this.work_ability = work_ability;
    }

    public String getWork_status() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mWorkStatusMap.get(""+work_status);
        return temp;
    }

    public void setWork_status(String work_status) {
        this.work_status = work_status;
    }

    /**
     * Returned untouched. Work years are kept as a String and never parsed or range-checked here.
     */
    public String getWork_years() {
        return work_years;
    }

    public void setWork_years(String work_years) {
        this.work_years = work_years;
    }

    public String getIn_army() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mInArmyMap.get(""+in_army);
        return temp;
    }

    public void setIn_army(String in_army) {
        this.in_army = in_army;
    }

    public String getHave_illness_ins() {
        MemberAttrContants.getInstants();
        // Lookups like this return whatever the map holds for the key. A code the map lacks does
        // not fall back to the raw code.
        String temp = MemberAttrContants.mHaveIllnessInsMap.get(""+have_illness_ins);
        return temp;
    }

    public void setHave_illness_ins(String have_illness_ins) {
        this.have_illness_ins = have_illness_ins;
    }

    public String getSkill_school_will() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mSkillSchoolWillMap.get(""+skill_school_will);
        return temp;
    }

    public void setSkill_school_will(String skill_school_will) {
        this.skill_school_will = skill_school_will;
    }

    /**
     * Like skill_info, work_will and work_expect below, this field is returned as stored, with no
     * translation.
     */
    public String getTraining_req() {
        return training_req;
    }

    public void setTraining_req(String training_req) {
        this.training_req = training_req;
    }

    public String getSkill_info() {
        return skill_info;
    }

    public void setSkill_info(String skill_info) {
        this.skill_info = skill_info;
    }

    public String getWork_will() {
        return work_will;
    }

    public void setWork_will(String work_will) {
        this.work_will = work_will;
    }

    public String getWork_expect() {
        return work_expect;
    }

    public void setWork_expect(String work_expect) {
        this.work_expect = work_expect;
    }

    public String getHave_employee_ins() {
        MemberAttrContants.getInstants();
        // One of three insurance getters in a row that translate their codes, each through its own
        // map; have_illness_ins above does the same.
        String temp = MemberAttrContants.mHaveEmployeeInsMap.get(""+have_employee_ins);
        return temp;
    }

    public void setHave_employee_ins(String have_employee_ins) {
        this.have_employee_ins = have_employee_ins;
    }

    public String getHave_country_med_ins() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mHaveCountryMedInsMap.get(""+have_country_med_ins);
        return temp;
    }

    public void setHave_country_med_ins(String have_country_med_ins) {
        this.have_country_med_ins = have_country_med_ins;
    }

    public String getHave_resident_ins() {
        MemberAttrContants.getInstants();
        String temp = MemberAttrContants.mHaveResidentInsMap.get(""+have_resident_ins);
        return temp;
    }

    public void setHave_resident_ins(String have_resident_ins) {
        this.have_resident_ins = have_resident_ins;
    }

    /**
     * The pension level is returned raw, even though the insurance fields near it are translated.
     */
    public String getPenson_level() {
        return penson_level;
    }

    public void setPenson_level(String penson_level) {
        this.penson_level = penson_level;
    }

    public String getResidence_id() {
        return residence_id;
    }

    public void setResidence_id(String residence_id) {
        this.residence_id = residence_id;
    }

    public String getMeneber_name() {
        return meneber_name;
    }

    public void setMeneber_name(String meneber_name) {
        this.meneber_name = meneber_name;
    }

    /**
     * Declared public after the methods, so code can bypass setPictures_count and assign it
     * directly.
     */
    public List<PicturesCountEntity> pictures_count;

    public List<PicturesCountEntity> getPictures_count() {
        return pictures_count;
    }

    public void setPictures_count(List<PicturesCountEntity> pictures_count) {
        this.pictures_count = pictures_count;
    }
}
