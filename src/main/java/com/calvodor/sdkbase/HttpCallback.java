/*
 * Receives a request's Result on the worker thread that RKCloudHttpKit starts for it.
 */
package com.calvodor.sdkbase;

/**
 * HTTP请求回调，在请求所在的子线程中执行
 */
public interface HttpCallback {

	void onThreadResponse(Result result);

	void onThreadProgress(Progress progress);
}
