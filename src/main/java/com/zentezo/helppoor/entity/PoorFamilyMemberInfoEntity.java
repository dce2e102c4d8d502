/*
 * Models a deprecated member-information response: an integer error code, a message and a list of
 * Data member records, each with its own list of Pictures. Data setters store raw code strings
 * unchanged. Fifteen of its getters turn the stored code into a display value: each first calls
 * MemberAttrContants.getInstants() and then looks the code up in one of that class's static maps.
 * The other getters return their field as stored. Because of this split, reading a coded field and
 * writing it back stores the looked-up value, not the original code.
 */
package com.zentezo.helppoor.entity;

import com.zentezo.helppoor.common.config.MemberAttrContants;

import java.util.List;

/**
 * 
* Description:成员信息
 */
@Deprecated
public class PoorFamilyMemberInfoEntity
{

    /**
     * Response status as received; nothing in this class interprets or checks it.
     */
    private int error;

    private String msg;

    public void setError(int error)
    {
        this.error = error;
    }

    public int getError()
    {
        return error;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getMsg()
    {
        return msg;
    }

    /**
     * setData keeps the list reference it is given and getData returns that same reference, so
     * edits made through either are seen by both holders; the field stays null until set.
     */
    private List<Data> data;

    public List<Data> getData()
    {
        return data;
    }

    public void setData(List<Data> data)
    {
        this.data = data;
    }

    /**
     * One family member. Coded attributes are kept exactly as set, and the translating getters
     * look them up again on every read, so no translated value is cached and a change to a lookup
     * map shows on the next call.
     */
    public static class Data
    {

        private String id;

        private String residenceId;

        private String meneberName;

        private String memberSex;

        private String identityType;

        private String identityNo;

        private String birthday;

        private String relative;

        private String nationality;

        private String protical;

        private String education;

        private String inSchool;

        private String healthStatus;

        private String workAbility;

        private String workStatus;

        private String workMonth;

        private String inArmy;

        private String haveIllnessIns;

        private String skillInfo;

        private String trainingReq;

        private String workWill;

        private String workExpect;

        private String haveEmployeeIns;

        private String haveCountryMedIns;

        private String haveResidentIns;

        private String pensonLevel;

        private List<Pictures> pictures;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getResidenceId()
        {
            return residenceId;
        }

        public void setResidenceId(String residenceId)
        {
            this.residenceId = residenceId;
        }

        public String getMeneberName()
        {
            return meneberName;
        }

        public void setMeneberName(String meneberName)
        {
            this.meneberName = meneberName;
        }

        /**
         * Returns the mMemberSexMap entry for the stored code, not the code itself: after
         * setMemberSex(c), this yields whatever the map holds for c. Every translating getter
         * below repeats this call-then-lookup pattern with its own map.
         */
        public String getMemberSex()
        {
        	// This empty string never reaches the caller, because the lookup result on the
        	// following lines always replaces it.
        	String temp = "";
            // Called on every read before the static map is touched, so whatever setup it performs
            // runs ahead of the lookup; its return value is not used.
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mMemberSexMap.get(memberSex);
            return temp;
        }

        public void setMemberSex(String memberSex)
        {
            this.memberSex = memberSex;
        }

        public String getIdentityType()
        {
            return identityType;
        }

        public void setIdentityType(String identityType)
        {
            this.identityType = identityType;
        }

        public String getIdentityNo()
        {
            return identityNo;
        }

        public void setIdentityNo(String identityNo)
        {
            this.identityNo = identityNo;
        }

        public String getBirthday()
        {
            return birthday;
        }

        public void setBirthday(String birthday)
        {
            this.birthday = birthday;
        }

        /**
         * Relationship code translated through mRelativeMap; an unmapped code gives the map's
         * result for a missing key, never the raw code.
         */
        public String getRelative()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mRelativeMap.get(relative);
            return temp;
        }

        public void setRelative(String relative)
        {
            this.relative = relative;
        }

        public String getNationality()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mNationalityMap.get(nationality);
            return temp;
        }

        public void setNationality(String nationality)
        {
            this.nationality = nationality;
        }

        public String getProtical()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mProticalMap.get(protical);
            return temp;
        }

        public void setProtical(String protical)
        {
            this.protical = protical;
        }

        public String getEducation()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mEducationMap.get(education);
            return temp;
        }

        public void setEducation(String education)
        {
            this.education = education;
        }

        public String getInSchool()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mInSchoolMap.get(inSchool);
            return temp;
        }

        public void setInSchool(String inSchool)
        {
            this.inSchool = inSchool;
        }

        /**
         * Uses mhealthStatusMap, whose lower-case h differs from the other map names; keep that
         * spelling when editing.
         */
        public String getHealthStatus()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mhealthStatusMap.get(healthStatus);
            return temp;
        }

        public void setHealthStatus(String healthStatus)
        {
            this.healthStatus = healthStatus;
        }

        public String getWorkAbility()
        {
        	String temp = "";
            MemberAttrContants.getInstants();
			temp = MemberAttrContants.mWorkAbilityMap.get(workAbility);
            return temp;
        }

        public void setWorkAbility(String workAbility)
        {
            this.workAbility = workAbility;
        }

        /**
         * Unlike the getters above, no empty default is assigned first; the result is the same
         * kind of lookup, here on mWorkStatusMap.
         */
        public String getWorkStatus()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mWorkStatusMap.get(workStatus);
            return temp;
        }

        public void setWorkStatus(String workStatus)
        {
            this.workStatus = workStatus;
        }

        /**
         * Returned raw: workMonth has no lookup map, unlike workStatus just above.
         */
        public String getWorkMonth()
        {
            return workMonth;
        }

        public void setWorkMonth(String workMonth)
        {
            this.workMonth = workMonth;
        }

        public String getInArmy()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mInArmyMap.get(inArmy);
            return temp;
        }

        public void setInArmy(String inArmy)
        {
            this.inArmy = inArmy;
        }

        public String getHaveIllnessIns()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mHaveIllnessInsMap.get(haveIllnessIns);
            return temp;
        }

        public void setHaveIllnessIns(String haveIllnessIns)
        {
            this.haveIllnessIns = haveIllnessIns;
        }

        /**
         * Translates skillSchoolWill through mSkillSchoolWillMap, like the other coded getters.
         */
        public String getSkillSchoolWill()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mSkillSchoolWillMap.get(skillSchoolWill);
            return temp;
        }

        public void setSkillSchoolWill(String skillSchoolWill)
        {
            this.skillSchoolWill = skillSchoolWill;
        }

        /**
         * Declared after its accessors; field order inside a Java class does not affect access
         * from those methods.
         */
        private String skillSchoolWill;

        /**
         * skillInfo, trainingReq, workWill and workExpect are plain fields returned as stored,
         * with no translation.
         */
        public String getSkillInfo()
        {
            return skillInfo;
        }

        public void setSkillInfo(String skillInfo)
        {
            this.skillInfo = skillInfo;
        }

        public String getTrainingReq()
        {
            return trainingReq;
        }

        public void setTrainingReq(String trainingReq)
        {
            this.trainingReq = trainingReq;
        }

        public String getWorkWill()
        {
            return workWill;
        }

        public void setWorkWill(String workWill)
        {
            this.workWill = workWill;
        }

        public String getWorkExpect()
        {
            return workExpect;
        }

        public void setWorkExpect(String workExpect)
        {
            this.workExpect = workExpect;
        }

        /**
         * The three getters from here down translate through their own maps: mHaveEmployeeInsMap,
         * mHaveCountryMedInsMap and mHaveResidentInsMap.
         */
        public String getHaveEmployeeIns()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mHaveEmployeeInsMap.get(haveEmployeeIns);
            return temp;
        }

        public void setHaveEmployeeIns(String haveEmployeeIns)
        {
            this.haveEmployeeIns = haveEmployeeIns;
        }

        public String getHaveCountryMedIns()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mHaveCountryMedInsMap.get(haveCountryMedIns);
            return temp;
        }

        public void setHaveCountryMedIns(String haveCountryMedIns)
        {
            this.haveCountryMedIns = haveCountryMedIns;
        }

        public String getHaveResidentIns()
        {
            MemberAttrContants.getInstants();
			String temp = MemberAttrContants.mHaveResidentInsMap.get(haveResidentIns);
            return temp;
        }

        public void setHaveResidentIns(String haveResidentIns)
        {
            this.haveResidentIns = haveResidentIns;
        }

        /**
         * pensonLevel is returned as stored; it has no lookup map.
         */
        public String getPensonLevel()
        {
            return pensonLevel;
        }

        public void setPensonLevel(String pensonLevel)
        {
            this.pensonLevel = pensonLevel;
        }

        /**
         * Returns the stored list reference, which is null until setPictures is called.
         */
        public List<Pictures> getPictures()
        {
            return pictures;
        }

        public void setPictures(List<Pictures> pictures)
        {
            this.pictures = pictures;
        }

    }

    /**
     * 图片路径
     */
    public static class Pictures
    {
        /**
         * Image metadata for a member: picId is a long, pictureType and annual are ints, and path
         * and pathZoom hold two separate path strings.
         */
        private long picId;

        private int pictureType;

        private String pictureDescribe;

        private int annual;

        private String path;

        private String pathZoom;

        public long getPicId()
        {
            return picId;
        }

        public void setPicId(long picId)
        {
            this.picId = picId;
        }

        public int getPictureType()
        {
            return pictureType;
        }

        public void setPictureType(int pictureType)
        {
            this.pictureType = pictureType;
        }

        public String getPictureDescribe()
        {
            return pictureDescribe;
        }

        public void setPictureDescribe(String pictureDescribe)
        {
            this.pictureDescribe = pictureDescribe;
        }

        public int getAnnual()
        {
            return annual;
        }

        public void setAnnual(int annual)
        {
            this.annual = annual;
        }

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public String getPathZoom()
        {
            return pathZoom;
        }

        public void setPathZoom(String pathZoom)
        {
            this.pathZoom = pathZoom;
        }
    }

}
