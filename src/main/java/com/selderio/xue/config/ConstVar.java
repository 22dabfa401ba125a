/*
 * Holds static settings that other code reads when it runs and may change: the app's folder name
 * on external storage, the version-file address, and that folder's path, which ends in a
 * separator.
 */
package com.selderio.xue.config;

import android.os.Environment;

import java.io.File;

/**
 * 全局常量与设置
 */
public class ConstVar {
	/** 应用在SD卡上的目录名，MainActivity.makeDir 设为包名 */
	public static String ROOT = "xue";

	/** 版本文件的地址（更新服务器），默认在本机 */
	public static String UPDATE_URL = "http://127.0.0.1:8000/version.json";

	public static String getSdcardFilePath() {
		return Environment.getExternalStorageDirectory() + File.separator + ROOT + File.separator;
	}
}
