/*
 * Data bean for a saved favourite housing project, read and written through afinal's SQLite
 * mapping, with id as the primary key. Besides the id and the two integer ids, every field is held
 * as a String, including flags, counts and times, so callers parse them as needed. There is no
 * logic beyond getters and setters.
 */
package com.yp.house.model;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * 收藏model
 * 
 */
public class FavoriteModel {
	/**
	 * 收藏ID
	 */
	@Id(column = "id")
	private int id;
	/**
	 * 城市ID
	 */
	private int ct_id;

	/**
	 * 小区ID
	 */
	private int c_id;
	/**
	 * tag图片地址
	 */
	private String tag_img;
	/**
	 * 开发商电话
	 */
	private String tel;
	/**
	 * 售楼部图片
	 */
	private String smallimg;
	/**
	 * 售楼部名称
	 */
	private String title;
	/**
	 * 是否在售
	 */
	private String issale;
	/**
	 * 房贷
	 */
	private String isfavorable;
	/**
	 * 楼盘特色
	 */
	private String desc;
	/**
	 * 优惠
	 */
	private String favorable;
	/**
	 * 楼盘简介
	 */
	private String intro;
	/**
	 * 收藏时间
	 */
	private String createdateline;
	/**
	 * 编号
	 */
	private String total;
	/**
	 * 最后房源更新时间
	 */
	private String lastdateline;

	//预约数
	private String bespeak_total;
	
	/**
	 * Unlike the other fields, the booking count has only a line comment; like total, it is kept
	 * as text rather than a number.
	 */
	public String getBespeak_total() {
		return bespeak_total;
	}

	public void setBespeak_total(String bespeak_total) {
		this.bespeak_total = bespeak_total;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The city id, kept as an int alongside the project id c_id.
	 */
	public int getCt_id() {
		return ct_id;
	}

	public void setCt_id(int ct_id) {
		this.ct_id = ct_id;
	}

	public int getC_id() {
		return c_id;
	}

	public void setC_id(int c_id) {
		this.c_id = c_id;
	}

	public String getTag_img() {
		return tag_img;
	}

	public void setTag_img(String tag_img) {
		this.tag_img = tag_img;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getSmallimg() {
		return smallimg;
	}

	public void setSmallimg(String smallimg) {
		this.smallimg = smallimg;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The on-sale flag is stored as text, so callers compare strings rather than booleans.
	 */
	public String getIssale() {
		return issale;
	}

	public void setIssale(String issale) {
		this.issale = issale;
	}

	public String getIsfavorable() {
		return isfavorable;
	}

	public void setIsfavorable(String isfavorable) {
		this.isfavorable = isfavorable;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFavorable() {
		return favorable;
	}

	public void setFavorable(String favorable) {
		this.favorable = favorable;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getCreatedateline() {
		return createdateline;
	}

	public void setCreatedateline(String createdateline) {
		this.createdateline = createdateline;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getLastdateline() {
		return lastdateline;
	}

	public void setLastdateline(String lastdateline) {
		this.lastdateline = lastdateline;
	}

}
