/*
 * Builds the fund-summary screen in its two modes, village and household, and checks the amounts
 * each shows. villageFunds and householdFunds are package-visible so VillageInputFundDetailTest
 * can start its detail screens from these summaries.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;

/** input_fund: the funds put into a village or a household, summed over all months and for the latest year. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VillageInputFundTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** As the household list's 资金投入 button opens it. */
	static Activity villageFunds() throws Exception {
		Bundle bundle = new Bundle();
		// The flag is set to true both in the launch bundle and as an intent extra; householdFunds
		// passes no bundle and sets it to false, together with a residence id.
		bundle.putBoolean("isVillageFund", true);
		Intent intent = path("村资金投入", "helpPoor://input_fund", bundle);
		intent.putExtra("isVillageFund", true);
		return show(intent);
	}

	/** As a household's basic info opens it. */
	static Activity householdFunds(String residenceId) throws Exception {
		Intent intent = path("", "helpPoor://input_fund", null);
		intent.putExtra("isVillageFund", false);
		intent.putExtra("key_intent_residence_id", residenceId);
		return show(intent);
	}

	@Test
	public void showsTheVillagesFunds() throws Exception {
		TestSession.logIn();
		assertShows(villageFunds(), "#title \"资金投入\"", "#title_income_status \"村资金投入概况\"",
				"#allFund_number \"58万元\"", "#currentYearFund_number \"15.5万元\"",
				"#self_collectfund \"4.5万元\"", "#tv_hcCity \"9万元\"", "#town_fund \"2.5万元\"",
				"#society_fund \"5000元\"", "#nation_fund \"10万元\"", "#provinceCompany_fund \"6万元\"",
				"#nationCompany_fund \"0元\"");
	}

	@Test
	public void showsAHouseholdsFunds() throws Exception {
		TestSession.logIn();
		// The expected amounts show figures of ten thousand and above in 万 and smaller ones in 元,
		// e.g. 10500 as 1.05万元 beside 3500元.
		assertShows(householdFunds("R001"), "#title_income_status \"户资金投入概况\"", "#allFund \"累计到户资金\"",
				"#allFund_number \"1.05万元\"", "#currentYearFund_number \"3500元\"", "#self_collectfund \"500元\"",
				"#tv_hcCity \"2000元\"", "#nation_fund \"5000元\"", "#province_fund \"3000元\"");
	}
}
