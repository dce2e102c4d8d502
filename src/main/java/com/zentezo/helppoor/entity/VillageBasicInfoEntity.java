/*
 * Models the village basic-information response: an integer result code, a request identifier and
 * one Country object holding the village's statistics. Country groups household and population
 * counts, land areas, a person in charge with phone and job, coordinates with a flag and an
 * operation code, a score, a poor rate and two picture lists. Every accessor stores or returns its
 * field unchanged, so no count, rate or area is derived or checked here. Both the outer class and
 * Country implement Serializable, so a whole response can be serialized as one object graph.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;
import java.util.List;

public class VillageBasicInfoEntity implements Serializable
{

    /**
     * Fixed version id: serialized instances stay readable after compatible field changes as long
     * as this number is kept, and changing it makes earlier serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 8124281900308162844L;

    /**
     * Result code as received; nothing here interprets it.
     */
    private int result;

    public int getResult()
    {
        return result;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    /**
     * Null until setCountry is called, so callers must check it before reading village data.
     */
    private Country country;

    private String requestId;

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public Country getCountry()
    {
        return country;
    }

    public void setCountry(Country country)
    {
        this.country = country;
    }

    /**
     * Serializing a Country also serializes its two picture lists, which works only if the list
     * implementations and their PhotoEntity and PicturesCountEntity elements are Serializable too.
     */
    public static class Country implements Serializable
    {

        private String country_id;

        private String villageName;

        /**
         * Counts are plain ints with no range checks, so nothing keeps, for example,
         * poor_family_count at or below family_count.
         */
        private int family_count;

        private int villagers_count;

        /**
         * area_code is a String, so codes keep any leading zeros.
         */
        private String area_code;

        private int poor_family_count;

        private int poor_villagers_count;

        private int basic_living_family_count;

        private int basic_living_villages_count;

        private int five_gurantee_family_count;

        private int five_gurantee_villages_count;

        private int out_worker_count;

        /**
         * Areas are ints, so any fractional area is lost before it reaches this object.
         */
        private int plantation_area;

        private int valid_plantation_area;

        private int foreast_area;

        private int back_foreast_area;

        private int fruit_area;

        private int grassland_area;

        private int child_country_count;

        /**
         * Contact details are plain strings; tel_number gets no format check.
         */
        private String person_in_charge;

        private String tel_number;

        private String job;

        private int water_area;

        private int animal_count;

        private int minorities_count;

        private int women_count;

        private int deformity_count;

        private int worker_count;

        /**
         * Coordinates default to 0.0 and coord to false when never set, so an unset position reads
         * as 0.0, 0.0.
         */
        private double longitude;

        private double latitude;

        private boolean coord;

        /**
         * coord_operate is an int code stored as is.
         */
        private int coord_operate;

        /**
         * Score kept as a double; its accessors keep the spelling scroce.
         */
        private double scroce;

        /**
         * Stored, not computed: with poor_villagers_count 30 and villagers_count 300, poor_rate
         * stays at whatever was set, not 0.1.
         */
        private double poor_rate;

        /**
         * Public as well as exposed through accessors, so callers can replace the list without
         * going through setPictures_count.
         */
        public List<PicturesCountEntity> pictures_count;;

        public double getScroce()
        {
            return scroce;
        }

        public void setScroce(double scroce)
        {
            this.scroce = scroce;
        }

        public double getPoor_rate()
        {
            return poor_rate;
        }

        public void setPoor_rate(double poor_rate)
        {
            this.poor_rate = poor_rate;
        }

        public String getArea_code()
        {
            return area_code;
        }

        public void setArea_code(String area_code)
        {
            this.area_code = area_code;
        }

        public String getJob()
        {
            return job;
        }

        public void setJob(String job)
        {
            this.job = job;
        }

        public String getTel_number()
        {
            return tel_number;
        }

        public void setTel_number(String tel_number)
        {
            this.tel_number = tel_number;
        }

        public int getFive_gurantee_family_count()
        {
            return five_gurantee_family_count;
        }

        public void setFive_gurantee_family_count(int five_gurantee_family_count)
        {
            this.five_gurantee_family_count = five_gurantee_family_count;
        }

        public String getCountry_id()
        {
            return country_id;
        }

        public void setCountry_id(String country_id)
        {
            this.country_id = country_id;
        }

        /**
         * Photo list declared mid-class next to its accessors; it is separate from pictures_count,
         * which holds PicturesCountEntity items.
         */
        private List<PhotoEntity> pictures;

        public List<PhotoEntity> getPictures()
        {
            return pictures;
        }

        public void setPictures(List<PhotoEntity> pictures)
        {
            this.pictures = pictures;
        }

        public String getPerson_in_charge()
        {
            return person_in_charge;
        }

        public void setPerson_in_charge(String person_in_charge)
        {
            this.person_in_charge = person_in_charge;
        }

        public int getChild_country_count()
        {
            return child_country_count;
        }

        public void setChild_country_count(int child_country_count)
        {
            this.child_country_count = child_country_count;
        }

        public int getFamily_count()
        {
            return family_count;
        }

        public void setFamily_count(int family_count)
        {
            this.family_count = family_count;
        }

        public int getPoor_family_count()
        {
            return poor_family_count;
        }

        public void setPoor_family_count(int poor_family_count)
        {
            this.poor_family_count = poor_family_count;
        }

        public int getBasic_living_family_count()
        {
            return basic_living_family_count;
        }

        public void setBasic_living_family_count(int basic_living_family_count)
        {
            this.basic_living_family_count = basic_living_family_count;
        }

        public int getVillagers_count()
        {
            return villagers_count;
        }

        public void setVillagers_count(int villagers_count)
        {
            this.villagers_count = villagers_count;
        }

        public int getPoor_villagers_count()
        {
            return poor_villagers_count;
        }

        public void setPoor_villagers_count(int poor_villagers_count)
        {
            this.poor_villagers_count = poor_villagers_count;
        }

        public int getBasic_living_villages_count()
        {
            return basic_living_villages_count;
        }

        public void setBasic_living_villages_count(int basic_living_villages_count)
        {
            this.basic_living_villages_count = basic_living_villages_count;
        }

        public int getFive_gurantee_villages_count()
        {
            return five_gurantee_villages_count;
        }

        public void setFive_gurantee_villages_count(int five_gurantee_villages_count)
        {
            this.five_gurantee_villages_count = five_gurantee_villages_count;
        }

        public int getMinorities_count()
        {
            return minorities_count;
        }

        public void setMinorities_count(int minorities_count)
        {
            this.minorities_count = minorities_count;
        }

        public int getWomen_count()
        {
            return women_count;
        }

        public void setWomen_count(int women_count)
        {
            this.women_count = women_count;
        }

        public int getDeformity_count()
        {
            return deformity_count;
        }

        public void setDeformity_count(int deformity_count)
        {
            this.deformity_count = deformity_count;
        }

        public int getWorker_count()
        {
            return worker_count;
        }

        public void setWorker_count(int worker_count)
        {
            this.worker_count = worker_count;
        }

        public int getOut_worker_count()
        {
            return out_worker_count;
        }

        public void setOut_worker_count(int out_worker_count)
        {
            this.out_worker_count = out_worker_count;
        }

        public int getPlantation_area()
        {
            return plantation_area;
        }

        public void setPlantation_area(int plantation_area)
        {
            this.plantation_area = plantation_area;
        }

        public int getValid_plantation_area()
        {
            return valid_plantation_area;
        }

        public void setValid_plantation_area(int valid_plantation_area)
        {
            this.valid_plantation_area = valid_plantation_area;
        }

        public int getForeast_area()
        {
            return foreast_area;
        }

        public void setForeast_area(int foreast_area)
        {
            this.foreast_area = foreast_area;
        }

        public int getBack_foreast_area()
        {
            return back_foreast_area;
        }

        public void setBack_foreast_area(int back_foreast_area)
        {
            this.back_foreast_area = back_foreast_area;
        }

        public int getFruit_area()
        {
            return fruit_area;
        }

        public void setFruit_area(int fruit_area)
        {
            this.fruit_area = fruit_area;
        }

        public int getGrassland_area()
        {
            return grassland_area;
        }

        public void setGrassland_area(int grassland_area)
        {
            this.grassland_area = grassland_area;
        }

        public int getWater_area()
        {
            return water_area;
        }

        public void setWater_area(int water_area)
        {
            this.water_area = water_area;
        }

        public int getAnimal_count()
        {
            return animal_count;
        }

        public void setAnimal_count(int animal_count)
        {
            this.animal_count = animal_count;
        }

        public double getLongitude()
        {
            return longitude;
        }

        public void setLongitude(double longitude)
        {
            this.longitude = longitude;
        }

        public double getLatitude()
        {
            return latitude;
        }

        public void setLatitude(double latitude)
        {
            this.latitude = latitude;
        }

        /**
         * Boolean getter uses the is prefix, so bean tools see it as property coord.
         */
        public boolean isCoord()
        {
            return coord;
        }

        public void setCoord(boolean coord)
        {
            this.coord = coord;
        }

        public int getCoord_operate()
        {
            return coord_operate;
        }

        public void setCoord_operate(int coord_operate)
        {
            this.coord_operate = coord_operate;
        }

        public String getVillageName()
        {
            return villageName;
        }

        public void setVillageName(String villageName)
        {
            this.villageName = villageName;
        }

        /**
         * Returns the same list object the public pictures_count field refers to.
         */
        public List<PicturesCountEntity> getPictures_count()
        {
            return pictures_count;
        }

        public void setPictures_count(List<PicturesCountEntity> pictures_count)
        {
            this.pictures_count = pictures_count;
        }

    }
}
