/*
 * Models a response that holds a request id, an int result code and help_project, which is a list
 * of groups. Each group holds a type, a project count, an already-spent sum and a profit as
 * strings, plus its own HelpProjectItemEntity list. Both classes are Serializable, so the whole
 * tree can be written as one object graph, provided its element types allow it.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;
import java.util.List;

public class HelpProjectEntity implements Serializable{
	private String requestId;
	private int result;
	private List<HelpProjectEntityList> help_project;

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
	
	public List<HelpProjectEntityList> getHelp_project() {
		return help_project;
	}

	public void setHelp_project(List<HelpProjectEntityList> help_project) {
		this.help_project = help_project;
	}

	/**
	 * Declared static, so a group can be created on its own without an enclosing HelpProjectEntity
	 * instance.
	 */
	public static class HelpProjectEntityList implements Serializable{
		
		private String type;
		private String project_num ;
		/**
		 * The count, sum and profit are Strings, so callers must parse them before doing any
		 * arithmetic.
		 */
		private String already_sum;
		private String projectProfit;
		private List<HelpProjectItemEntity> projectList;
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getProject_num() {
			return project_num;
		}
		public void setProject_num(String project_num) {
			this.project_num = project_num;
		}
		public String getAlready_sum() {
			return already_sum;
		}
		public void setAlready_sum(String already_sum) {
			this.already_sum = already_sum;
		}
		
		public String getProjectProfit() {
			return projectProfit;
		}
		public void setProjectProfit(String projectProfit) {
			this.projectProfit = projectProfit;
		}
		public List<HelpProjectItemEntity> getProjectList() {
			return projectList;
		}
		public void setProjectList(List<HelpProjectItemEntity> projectList) {
			this.projectList = projectList;
		}
		
	}
	

}
