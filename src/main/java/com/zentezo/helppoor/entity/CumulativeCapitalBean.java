/*
 * Carries one village's cumulative capital figures, keyed by countryPac, as doubles grouped by
 * field prefix. The hc fields hold city, town and society support. The cnp fields hold central and
 * provincial amounts, industry projects and a central employment figure. The bhc fields hold city
 * and town employment and industry support, plus society support. Each field has a plain getter
 * and setter with no checks, and nothing here computes totals, so any sum across groups is left to
 * callers.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;

public class CumulativeCapitalBean implements Serializable{
	/** 村pac码 **/
	private String countryPac;
	/** 预计使用 **/
	private double projInvestMonth;
	/** 申请中 **/
	private double ownCapital;
	

	/** 市级产业扶持**/
	private double hcCity;
	/** 区级产业扶持**/
	private double hcTown;
	/** 社会扶持**/
	private double hcSociety;
	
	/** 中央扶持-金额 **/
	private double cnpCenter;
	/** 省级扶持-金额**/
	private double cnpProvince;
	/** 中央扶持-产业项目 **/
	private double cnpCenterIndustry;
	/** 省级扶持-产业项目**/
	private double cnpProvinceIndustry;
	/** 中央扶持-就业 **/
	private double cnpSociety;
	
	/** 市级就业扶持 **/
	private double bhcCity;
	/** 区级就业扶持 **/
	private double bhcTown;
	/** 市级产业**/
	private double bhcCityIndustry;
	/** 区级产业扶持**/
	private double bhcTownIndustry;
	/** 社会扶持 **/
	private double bhcSociety;
	
	public String getCountryPac() {
		return countryPac;
	}
	public void setCountryPac(String countryPac) {
		this.countryPac = countryPac;
	}
	/**
	 * Here projInvestMonth is a double amount labelled as expected use, unlike the int month field
	 * of the same name in CapitalDetailBean.
	 */
	public double getProjInvestMonth() {
		return projInvestMonth;
	}

	public void setProjInvestMonth(double projInvestMonth) {
		this.projInvestMonth = projInvestMonth;
	}

	/**
	 * ownCapital is the amount still under application, according to its field comment.
	 */
	public double getOwnCapital() {
	
	    return ownCapital;
		
	}
	
	public void setOwnCapital(double ownCapital) {
		this.ownCapital = ownCapital;
	}

	public double getHcCity() {
		return hcCity;
	}

	public void setHcCity(double hcCity) {
		this.hcCity = hcCity;
	}

	public double getHcTown() {
		return hcTown;
	}

	public void setHcTown(double hcTown) {
		this.hcTown = hcTown;
	}

	public double getHcSociety() {
		return hcSociety;
	}

	public void setHcSociety(double hcSociety) {
		this.hcSociety = hcSociety;
	}

	/**
	 * cnpSociety is labelled as the central employment figure, so it belongs to the cnp group
	 * despite its name.
	 */
	public double getCnpCenter() {
		return cnpCenter;
	}

	public void setCnpCenter(double cnpCenter) {
		this.cnpCenter = cnpCenter;
	}

	public double getCnpProvince() {
		return cnpProvince;
	}

	public void setCnpProvince(double cnpProvince) {
		this.cnpProvince = cnpProvince;
	}

	public double getCnpCenterIndustry() {
		return cnpCenterIndustry;
	}

	public void setCnpCenterIndustry(double cnpCenterIndustry) {
		this.cnpCenterIndustry = cnpCenterIndustry;
	}

	public double getCnpProvinceIndustry() {
		return cnpProvinceIndustry;
	}

	public void setCnpProvinceIndustry(double cnpProvinceIndustry) {
		this.cnpProvinceIndustry = cnpProvinceIndustry;
	}

	public double getCnpSociety() {
		return cnpSociety;
	}

	public void setCnpSociety(double cnpSociety) {
		this.cnpSociety = cnpSociety;
	}

	/**
	 * bhcSociety in this group and hcSociety in the hc group are separate values, each with its
	 * own accessor pair.
	 */
	public double getBhcCity() {
		return bhcCity;
	}

	public void setBhcCity(double bhcCity) {
		this.bhcCity = bhcCity;
	}

	public double getBhcTown() {
		return bhcTown;
	}

	public void setBhcTown(double bhcTown) {
		this.bhcTown = bhcTown;
	}

	public double getBhcCityIndustry() {
		return bhcCityIndustry;
	}

	public void setBhcCityIndustry(double bhcCityIndustry) {
		this.bhcCityIndustry = bhcCityIndustry;
	}

	public double getBhcTownIndustry() {
		return bhcTownIndustry;
	}

	public void setBhcTownIndustry(double bhcTownIndustry) {
		this.bhcTownIndustry = bhcTownIndustry;
	}

	public double getBhcSociety() {
		return bhcSociety;
	}

	public void setBhcSociety(double bhcSociety) {
		this.bhcSociety = bhcSociety;
	}
	
}
