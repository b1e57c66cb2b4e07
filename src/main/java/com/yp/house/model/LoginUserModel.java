/*
 * A plain bean for afinal's FinalDb, with @Id naming id as the primary key. The account tests read
 * it back with FinalDb.findAll and expect exactly one row after a login, holding the name, mobile
 * and uid the backend returned.
 */
package com.yp.house.model;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * 登录用户model, 数据库中最多保存一行(当前登录的用户)
 * 
 */
public class LoginUserModel {
	/**
	 * 主键ID
	 */
	@Id(column = "id")
	private int id;
	/**
	 * 用户名
	 */
	private String name;
	/**
	 * 手机号码
	 */
	private String mobile;
	/**
	 * 服务器返回的用户ID(u_id)
	 */
	private String uid;
	/**
	 * 身份证号码
	 */
	private String identityCard;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

}
