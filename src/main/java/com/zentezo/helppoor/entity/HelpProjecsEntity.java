/*
 * Carries the result code and the project list of one response; both have only getters, and the
 * list is returned as held, not copied.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of the village and household helpproject actions: a flat list of projects.
 * help_project stays null until it is set, so check it before iterating.
 */
public class HelpProjecsEntity {
	private int result;
	private List<HelpProjectItemEntity> help_project;

	public int getResult() {
		return result;
	}

	public List<HelpProjectItemEntity> getHelp_project() {
		return help_project;
	}

}
