/*
 * Shows one list row that summarises cumulative fund inputs, either for a village or for a
 * household, and opens a detail screen when one funding source is tapped. getView inflates the
 * layout and hands it to updateView. updateView registers this object as the click listener on
 * fourteen source rows and switches the header labels to household wording when not in village
 * mode. When a capital bean is present, it also fills every amount, including a total summed from
 * all sources. onClick reads the same bean and picks a title, a source key and an amount from the
 * tapped row id. It then adds the mode flag and residence id before starting the activity.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.CumulativeCapitalBean;
import com.zentezo.helppoor.utils.CalculateUtil;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

/**
 * 投入资金
 */
public class VillageInputFundItemData extends AbstractListItemData implements
		View.OnClickListener {
	/**
	 * Used both to inflate the row layout and as the context that starts detail activities.
	 */
	private Activity mActivity;
	/**
	 * Supplies every displayed amount and the money extra sent on tap; when null, no amounts are
	 * written and taps are ignored.
	 */
	private CumulativeCapitalBean revenue;
	/**
	 * True keeps the layout's own village labels, false swaps in household wording; it is also
	 * forwarded to the detail screen.
	 */
	private boolean isVillageFund = true;
	/**
	 * Shown as the current-year figure; it is passed in separately and not derived from the bean's
	 * source amounts.
	 */
	private double mCurrentYearCapital;
	/**
	 * Not used for display; it is only forwarded as the residenceId extra when a detail screen is
	 * launched.
	 */
	private String mResidenceId;

	public VillageInputFundItemData(Activity activity,
			CumulativeCapitalBean revenue, boolean isVillageFund,
			double mCurrentYearCapital, String residence_id) {
		mActivity = activity;
		this.revenue = revenue;
		this.isVillageFund = isVillageFund;
		this.mCurrentYearCapital = mCurrentYearCapital;
		mResidenceId = residence_id;
	}

	/**
	 * Inflates with attachToRoot false so the list parent can add the view itself, then binds it
	 * in the same way a reused view would be bound.
	 */
	public View getView(int position, ViewGroup parent) {
		View view = mActivity.getLayoutInflater().inflate(
				R.layout.village_input_fund, parent, false);
		updateView(view, position, parent);
		return view;
	}

	/**
	 * Listeners are attached before the null check on revenue, so every row is clickable even with
	 * no data; onClick then does nothing in that case.
	 */
	public void updateView(View view, int position, ViewGroup parent) {
		RelativeLayout rl_self_finance = (RelativeLayout) view
				.findViewById(R.id.rl_self_finance);
		rl_self_finance.setOnClickListener(this);

		RelativeLayout rl_hcCity = (RelativeLayout) view
				.findViewById(R.id.rl_hcCity);
		rl_hcCity.setOnClickListener(this);
		RelativeLayout rl_hcTown = (RelativeLayout) view
				.findViewById(R.id.rl_hcTown);
		rl_hcTown.setOnClickListener(this);
		RelativeLayout rl_hcSociet = (RelativeLayout) view
				.findViewById(R.id.rl_hcSociet);
		rl_hcSociet.setOnClickListener(this);

		RelativeLayout rl_region_finance = (RelativeLayout) view
				.findViewById(R.id.rl_region_finance);
		rl_region_finance.setOnClickListener(this);
		RelativeLayout rl_town_finance = (RelativeLayout) view
				.findViewById(R.id.rl_town_finance);
		rl_town_finance.setOnClickListener(this);
		RelativeLayout rl_society_finance = (RelativeLayout) view
				.findViewById(R.id.rl_society_finance);
		rl_society_finance.setOnClickListener(this);

		RelativeLayout rl_bhcCityIndustry = (RelativeLayout) view
				.findViewById(R.id.rl_bhcCityIndustry);
		rl_bhcCityIndustry.setOnClickListener(this);
		RelativeLayout rl_bhcTownIndustry = (RelativeLayout) view
				.findViewById(R.id.rl_bhcTownIndustry);
		rl_bhcTownIndustry.setOnClickListener(this);

		RelativeLayout rl_center_finance = (RelativeLayout) view
				.findViewById(R.id.rl_center_finance);
		rl_center_finance.setOnClickListener(this);
		RelativeLayout rl_province_finance = (RelativeLayout) view
				.findViewById(R.id.rl_province_finance);
		rl_province_finance.setOnClickListener(this);
		RelativeLayout rl_center_trade = (RelativeLayout) view
				.findViewById(R.id.rl_center_trade);
		rl_center_trade.setOnClickListener(this);
		RelativeLayout rl_province_trade = (RelativeLayout) view
				.findViewById(R.id.rl_province_trade);
		rl_province_trade.setOnClickListener(this);
		RelativeLayout rl_center_society_finance = (RelativeLayout) view
				.findViewById(R.id.rl_center_society_finance);
		rl_center_society_finance.setOnClickListener(this);

		// Only the three header labels change here; the amounts below are bound the same way in
		// both modes.
		if (!isVillageFund) {
			TextView title_income_status = (TextView) view
					.findViewById(R.id.title_income_status);
			TextView allFund = (TextView) view.findViewById(R.id.allFund);
			TextView currentYearFund = (TextView) view
					.findViewById(R.id.currentYearFund);

			title_income_status.setText("户资金投入概况");
			allFund.setText("累计到户资金");
			currentYearFund.setText("当年到户资金");
		}

		// Without a bean the number views keep whatever text they already have, since nothing is
		// written to them.
		if (revenue != null) {
			TextView allFund_number = (TextView) view
					.findViewById(R.id.allFund_number);
			TextView currentYearFund_number = (TextView) view
					.findViewById(R.id.currentYearFund_number);
			TextView self_collectfund = (TextView) view
					.findViewById(R.id.self_collectfund);
			TextView city_fund = (TextView) view.findViewById(R.id.city_fund);
			TextView town_fund = (TextView) view.findViewById(R.id.town_fund);
			TextView society_fund = (TextView) view
					.findViewById(R.id.society_fund);
			TextView nation_fund = (TextView) view
					.findViewById(R.id.nation_fund);
			TextView province_fund = (TextView) view
					.findViewById(R.id.province_fund);
			TextView nationCompany_fund = (TextView) view
					.findViewById(R.id.nationCompany_fund);
			TextView provinceCompany_fund = (TextView) view
					.findViewById(R.id.provinceCompany_fund);
			TextView center_society_fund = (TextView) view
					.findViewById(R.id.center_society_fund);

			TextView tv_bhcCityIndustry = (TextView) view
					.findViewById(R.id.tv_bhcCityIndustry);
			TextView tv_bhcTownIndustry = (TextView) view
					.findViewById(R.id.tv_bhcTownIndustry);

			TextView tv_hcCity = (TextView) view.findViewById(R.id.tv_hcCity);
			TextView tv_hcTown = (TextView) view.findViewById(R.id.tv_hcTown);
			TextView tv_hcSociet = (TextView) view
					.findViewById(R.id.tv_hcSociet);
			// 总资金
			textviewSetText(allFund_number, villageTotalMoney());
			// 当年到户资金
			textviewSetText(currentYearFund_number, mCurrentYearCapital);

			// Each line below shows one source on its own, and villageTotalMoney sums the same
			// fourteen getters for the total, so adding a source means updating this block, the
			// sum and onClick together.
			textviewSetText(self_collectfund, revenue.getOwnCapital());
			// 累计帮扶市
			textviewSetText(tv_hcCity, revenue.getHcCity());
			textviewSetText(tv_hcTown, revenue.getHcTown());
			textviewSetText(tv_hcSociet, revenue.getHcSociety());
			// 累计被帮扶市
			textviewSetText(city_fund, revenue.getBhcCity());
			textviewSetText(town_fund, revenue.getBhcTown());
			textviewSetText(society_fund, revenue.getBhcSociety());

			textviewSetText(tv_bhcCityIndustry, revenue.getBhcCityIndustry());
			textviewSetText(tv_bhcTownIndustry, revenue.getBhcTownIndustry());
			// 中央省
			textviewSetText(nation_fund, revenue.getCnpCenter());
			textviewSetText(province_fund, revenue.getCnpProvince());
			textviewSetText(nationCompany_fund, revenue.getCnpCenterIndustry());
			textviewSetText(provinceCompany_fund,
					revenue.getCnpProvinceIndustry());
			textviewSetText(center_society_fund, revenue.getCnpSociety());
		}

	}

	/**
	 * The text format comes entirely from CalculateUtil.changeTotenthousand; if the layout lacks
	 * an id, view is null and setText throws NullPointerException.
	 */
	private void textviewSetText(TextView view, double text) {
		String changeTotenthousand = CalculateUtil.changeTotenthousand(text);
		view.setText(changeTotenthousand);
	}

	private String changeToTenthousand(double number) {

		String result = "";
		if (number == 0) {
			result = "0元";
		} else {
			long numberinteger = Math.round(number / 10000 * 100);
			double dnumberinteger = numberinteger / 100.0;
			result = "累计" + dnumberinteger + "万";
		}
		return result;

	}

	/**
	 * Plain double addition of all fourteen sources, e.g. ownCapital 10000 plus hcCity 5000 with
	 * the rest 0 gives 15000, which textviewSetText then formats; a single NaN source would make
	 * the total NaN.
	 */
	private double villageTotalMoney() {
		return revenue.getOwnCapital() + revenue.getHcCity()
				+ revenue.getHcTown() + revenue.getHcSociety()
				+ revenue.getCnpCenter() + revenue.getCnpProvince()
				+ revenue.getCnpCenterIndustry()
				+ revenue.getCnpProvinceIndustry() + revenue.getCnpSociety()
				+ revenue.getBhcCity() + revenue.getBhcTown()
				+ revenue.getBhcCityIndustry() + revenue.getBhcTownIndustry()
				+ revenue.getBhcSociety();
	}

	@Override
	public void onClick(View v) {
		// No amount can be attached without the bean, so the tap is dropped.
		if (revenue == null) {
			return;
		}
		// Every branch targets the same input_fund_detail URI and differs only in title,
		// collectFund key and money.
		LaunchUtil launch = new LaunchUtil(mActivity);
		Intent intent = null;
		// Row ids do not always match the key sent: for example, rl_region_finance sends bhcCity
		// and rl_center_trade sends cnpCenterIndustry, so the mapping must be kept by hand.
		switch (v.getId()) {
		case R.id.rl_self_finance:
			intent = launch.getLaunchIntent("单位自筹资金", "helpPoor://input_fund_detail",
					null, false);
			intent.putExtra("collectFund", "ownCapital");
			intent.putExtra("money", revenue.getOwnCapital());
			break;
		case R.id.rl_hcCity:
			intent = launch.getLaunchIntent("累计帮扶市_地级市财政",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "hcCity");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getHcCity());
			break;
		case R.id.rl_hcTown:
			intent = launch.getLaunchIntent("累计帮扶市_区级和镇级财政",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "hcTown");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getHcTown());
			break;
		case R.id.rl_hcSociet:
			intent = launch.getLaunchIntent("累计帮扶市_社会资金",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "hcSociety");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getHcSociety());
			break;
			// 被帮扶市
		case R.id.rl_region_finance:
			intent = launch.getLaunchIntent("累计被帮扶市_地级市财政",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "bhcCity");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getBhcCity());
			break;
		case R.id.rl_town_finance:
			intent = launch.getLaunchIntent("累计被帮扶市_区级和镇级财政",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "bhcTown");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getBhcTown());
			break;
		case R.id.rl_bhcCityIndustry:
			intent = launch.getLaunchIntent("累计被帮扶市_地级市行业",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "bhcCityIndustry");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getBhcCityIndustry());
			break;
		case R.id.rl_bhcTownIndustry:
			intent = launch.getLaunchIntent("累计被帮扶市_县级和镇级行业",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "bhcTownIndustry");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getBhcTownIndustry());
			break;
		case R.id.rl_society_finance:
			intent = launch.getLaunchIntent("累计被帮扶市_社会资金",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "bhcSociety");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getBhcSociety());
			break;
		case R.id.rl_center_finance:
			intent = launch.getLaunchIntent("累计中央和省_中央财政",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "cnpCenter");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getCnpCenter());
			break;
		case R.id.rl_province_finance:
			intent = launch.getLaunchIntent("累计中央和省_省级财政",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "cnpProvince");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getCnpProvince());
			break;
		case R.id.rl_center_trade:
			intent = launch.getLaunchIntent("累计中央和省_中央行业",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "cnpCenterIndustry");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getCnpCenterIndustry());
			break;
		case R.id.rl_province_trade:
			intent = launch.getLaunchIntent("累计中央和省_省级行业",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "cnpProvinceIndustry");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getCnpProvinceIndustry());
			break;
		case R.id.rl_center_society_finance:
			intent = launch.getLaunchIntent("累计中央和省_社会资金",
					"helpPoor://input_fund_detail", null, false);
			intent.putExtra("collectFund", "cnpSociety");
			// ，传一个对应的钱数
			intent.putExtra("money", revenue.getCnpSociety());
			break;

		// An unmatched id leaves intent null, so the check below starts nothing.
		default:
			break;
		}
		// The shared extras are added once after the switch instead of in every branch.
		if (intent != null) {
			intent.putExtra("isVillageFund", isVillageFund);
			intent.putExtra("residenceId", mResidenceId);
			mActivity.startActivity(intent);
		}

	}

}
