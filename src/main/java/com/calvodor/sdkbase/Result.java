/*
 * Immutable pair of code and reply text. Its package-private constructor lets only sdkbase
 * classes, here RKCloudHttpKit, create one.
 */
package com.calvodor.sdkbase;

/**
 * HTTP请求结果：结果码取自回复的oper_result（0为成功），请求失败或回复不是JSON时为非0
 */
public class Result {
	private final int resultCode;
	private final String jsonResult;

	Result(int resultCode, String jsonResult) {
		this.resultCode = resultCode;
		this.jsonResult = jsonResult;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getJsonResult() {
		return jsonResult;
	}
}
