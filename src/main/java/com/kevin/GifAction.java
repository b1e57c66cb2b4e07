package com.kevin;

/**
 * Callback for the end of a GIF parse, reporting success and which GIF.
 */
public interface GifAction {
	/**
	 * 解析ok
	 * @param parseStatus 是否解析成功
	 * @param GifIndex gif的index
	 */
	public void parseOk(boolean parseStatus,int GifIndex);
}
