/*
 * A plain bean for afinal's FinalDb, where @Id names id as the primary key column and the two int
 * fields identify one item that has been read.
 */
package com.yp.house.model;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * 已读记录model, 每条浏览过的内容(cid + ctid)保存一行
 * 
 */
public class ListItemModel {
	/**
	 * 主键ID
	 */
	@Id(column = "id")
	private int id;
	/**
	 * 小区ID
	 */
	private int cid;
	/**
	 * 城市ID(类型)
	 */
	private int ctid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getCtid() {
		return ctid;
	}

	public void setCtid(int ctid) {
		this.ctid = ctid;
	}

}
