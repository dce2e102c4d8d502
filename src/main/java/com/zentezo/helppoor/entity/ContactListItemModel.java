/*
 * Maps a recent-call entry onto the recent_contact_info table through the Table, Id and Column
 * annotations, keeping a name, a number, a call time and a call type.
 */
package com.zentezo.helppoor.entity;

import com.zentezo.helppoor.common.db.annotation.Column;
import com.zentezo.helppoor.common.db.annotation.Id;
import com.zentezo.helppoor.common.db.annotation.Table;

@Table(name = "recent_contact_info")
public class ContactListItemModel {
	
	@Id
	private int id;
	
	//姓名
	@Column(column = "title")
	private String title;
	
	//电话号码
	@Column(column = "number")
	private String number;
	
	//最近通话时间
	@Column(column = "call_time")
	private long call_time;
	
	//通话类型
	@Column(column = "recentlycalltype")
	private int recentlycalltype;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * The name and tel accessors read and write the title and number fields, so the columns stay
	 * "title" and "number" while callers use getName and getTel.
	 */
	public String getName() {
		return title;
	}
	
	public void setName(String name) {
		this.title = name;
	}
	
	public String getTel() {
		return number;
	}
	
	public void setTel(String tel) {
		this.number = tel;
	}
	
	public long getCall_time() {
		return call_time;
	}
	
	public void setCall_time(long call_time) {
		this.call_time = call_time;
	}
	
	public int getRecentlycalltype() {
		return recentlycalltype;
	}
	
	public void setRecentlycalltype(int recentlycalltype) {
		this.recentlycalltype = recentlycalltype;
	}
}
