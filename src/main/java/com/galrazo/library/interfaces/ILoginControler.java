package com.galrazo.library.interfaces;

/**
 * 库需要的登录控制：令牌过期（10106）时重新取令牌。
 */
public interface ILoginControler {
	/** 用保存的账号重新登录取得新令牌，成功返回 true */
	boolean getNewToken();
}
