/*
 * A serializable record of one login response, mapped to the login_info table through the @Table,
 * @Id and @Column annotations. It carries the request id, tk, expire time, user name, country id
 * and name, and the result code and message. All access goes through plain getters and setters
 * with no checks, so every field may be null or zero until set.
 */
package com.zentezo.helppoor.login.vo;

import com.zentezo.helppoor.common.db.annotation.Column;
import com.zentezo.helppoor.common.db.annotation.Id;
import com.zentezo.helppoor.common.db.annotation.Table;

import java.io.Serializable;

@Table(name="login_info")
public class LoginInfo implements Serializable {
	/**
	 * Primary key column; no getter or setter for it appears in this class.
	 */
	@Id
	private int id;

	@Column(column = "requestId")
	private String requestId;

	@Column(column = "tk")
	private String tk;

	@Column(column="expire_time")
	private int expire_time;

	@Column(column="username")
	private String username;

	@Column(column="country_id")
	private String country_id;

	@Column(column = "country_name")
	private String country_name;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	public String getTk() {
		return tk;
	}

	public void setTk(String tk) {
		this.tk = tk;
	}

	/**
	 * result and msg are declared after some accessors but are mapped columns like the fields
	 * above.
	 */
	@Column(column = "result")
	private int result;

	@Column(column="msg")
	private String msg;

	public int getExpire_time() {
		return expire_time;
	}

	public void setExpire_time(int expire_time) {
		this.expire_time = expire_time;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCountry_id() {
		return country_id;
	}

	public void setCountry_id(String country_id) {
		this.country_id = country_id;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
