/*
 * The outer class only serves as a namespace; list rows are VillageListItemEntity.VillageItems, a
 * mutable holder of one village name string.
 */
package com.zentezo.helppoor.entity;

/**
 * Holder of the village list row type.
 */
public class VillageListItemEntity {

	/**
	 * One village in the village list, shown by its name.
	 */
	public static class VillageItems {
		private String villageName;

		public String getVillageName() {
			return villageName;
		}

		public void setVillageName(String villageName) {
			this.villageName = villageName;
		}
	}

}
