/*
 * Holds a parsed helpplan response: a result code and an optional plan whose only field is its
 * content text, reached through getHelp_plan and then getPlan_content.
 */
package com.zentezo.helppoor.entity;

/**
 * Response of the village and household helpplan actions. help_plan stays null when the response
 * has no plan.
 */
public class HelpPlanEntity {
	private int result;
	private HelpPlan help_plan;

	public int getResult() {
		return result;
	}

	public HelpPlan getHelp_plan() {
		return help_plan;
	}

	/**
	 * The yearly plan; its content is HTML text.
	 */
	public static class HelpPlan {
		private String plan_content;// 计划内容

		public String getPlan_content() {
			return plan_content;
		}
	}

}
