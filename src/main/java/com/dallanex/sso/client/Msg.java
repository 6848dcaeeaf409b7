/*
 * A plain bean for a server result; its code is a primitive int, so a code that is never set reads
 * as 0.
 */
package com.dallanex.sso.client;

/**
 * 服务器返回的提示信息：&lt;result&gt;&lt;code/&gt;&lt;msg/&gt;&lt;/result&gt;
 */
public class Msg {

	/**
	 * 代号
	 */
	private int code;

	/**
	 * 提示语
	 */
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
