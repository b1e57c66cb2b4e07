/*
 * Wraps one row map in a Serializable holder so it can travel as an Intent or Bundle extra; the
 * setter keeps the map by reference.
 */
package com.yp.house.main;

import java.io.Serializable;
import java.util.Map;

/**
 * 可序列化的Map包装类, 用于通过Intent/Bundle在Activity之间传递一行列表数据。
 * The values put in the map must themselves be serializable (the list rows hold strings and
 * integers).
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
