/*
 * Holds a message, an int result, a request id and a list of household rows, each row a
 * WorkMapResidenceVO. The outer holder and the nested rows are plain field-and-accessor beans with
 * no logic, so every value stays exactly as set. Unset fields keep Java defaults: null, false or
 * 0. Only the nested row class implements Serializable; the outer holder does not. Row coordinates
 * and visit time are strings, and nothing here parses or checks them.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 花名册地图数据
 *
 */
public class WorkMapResidenceService {


    /**
     * msg
     */
    private String msg;

    /**
     * result
     */
    private int result;

    /**
     * requestId
     */
    private String requestId;

    /**
     * 户list
     */
   private List<WorkMapResidenceVO> residenceList;
    /**
     * result is a primitive int, so a holder that was never given one reports 0.
     */
    public int getResult() {
        return result;
    }
    public void setResult(int result) {
        this.result = result;
    }
    public String getRequestId() {
        return requestId;
    }
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    /**
     * Returns the list reference that was set, not a copy. It is null until setResidenceList runs,
     * so code that iterates it has to check first.
     */
    public List<WorkMapResidenceVO> getResidenceList() {
        return residenceList;
    }
    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getResidenceList.
     */
    public void setResidenceList(List<WorkMapResidenceVO> residenceList) {
        this.residenceList = residenceList;
    }
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }



    /**
     *
     *户VO
     */
    public static class WorkMapResidenceVO implements Serializable {


        /**
         * 户Id
         */
        private String residenceId;

        /**
         * 帮扶人姓名
         */
        private String helperName;

        /**
         * 户主姓名
         */
        private String  houseHolder;

        /**
         * 地区编码
         */
        private String areaCode;

        /**
         * 是否拍照
         */
        private boolean capture;

        /**
         * 是否有坐标
         */
        private boolean coord;

        /**
         * 采集坐标次数  0采集一次 ,1采集多次
         */
        private int coordOperate;

        /**
         * 纬度
         */
        private String latitude;

        /**
         * 经度
         */
        private String longitude;

        /**
         * 主要贫困原因
         */
        private String poorMainReason;

        /**
         * 其他贫困原因
         */
        private String poorOtherReason;

        /**
         * 户的帮扶属性
         */
        private String poorProperty;

        /**
         * 联系方式
         */
        private String tel;


        /**
         * visit_count is a primitive int and reads as 0 when it was never set.
         */
        private int visit_count;

        /**
         * visit_time is kept as raw text; no date parsing or format check happens in this class.
         */
        private String visit_time;


        public String getResidenceId() {
            return residenceId;
        }

        public void setResidenceId(String residenceId) {
            this.residenceId = residenceId;
        }

        public String getHelperName() {
            return helperName;
        }

        public void setHelperName(String helperName) {
            this.helperName = helperName;
        }

        public String getHouseHolder() {
            return houseHolder;
        }

        public void setHouseHolder(String houseHolder) {
            this.houseHolder = houseHolder;
        }

        public String getAreaCode() {
            return areaCode;
        }

        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }

        public boolean isCapture() {
            return capture;
        }

        public void setCapture(boolean capture) {
            this.capture = capture;
        }

        /**
         * The coord flag is set on its own. Setting latitude or longitude doesn't change it, so
         * the flag and the coordinates can disagree.
         */
        public boolean isCoord() {
            return coord;
        }

        public void setCoord(boolean coord) {
            this.coord = coord;
        }

        /**
         * The setter takes any int; nothing here limits coordOperate to the two values its comment
         * lists.
         */
        public int getCoordOperate() {
            return coordOperate;
        }

        public void setCoordOperate(int coordOperate) {
            this.coordOperate = coordOperate;
        }

        /**
         * Latitude and longitude are strings, so a consumer must parse them before any numeric
         * use. A null or blank value passes through unchanged.
         */
        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getPoorMainReason() {
            return poorMainReason;
        }

        public void setPoorMainReason(String poorMainReason) {
            this.poorMainReason = poorMainReason;
        }

        public String getPoorOtherReason() {
            return poorOtherReason;
        }

        public void setPoorOtherReason(String poorOtherReason) {
            this.poorOtherReason = poorOtherReason;
        }

        public String getPoorProperty() {
            return poorProperty;
        }

        public void setPoorProperty(String poorProperty) {
            this.poorProperty = poorProperty;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public int getVisit_count() {
            return visit_count;
        }

        public void setVisit_count(int visit_count) {
            this.visit_count = visit_count;
        }

        public String getVisit_time() {
            return visit_time;
        }

        public void setVisit_time(String visit_time) {
            this.visit_time = visit_time;
        }
    }
}
