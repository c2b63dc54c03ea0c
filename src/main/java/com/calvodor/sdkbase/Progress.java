package com.calvodor.sdkbase;

/**
 * HTTP请求进度
 */
public class Progress {
}
