/*
 * A pair of callbacks for an asynchronous request: one takes the response string on success, the
 * other a BaseException on failure.
 */
package com.galrazo.library.utils.net;

import com.galrazo.library.BaseException;

/**
 * 库的异步请求回调。
 */
public interface RequestListener {
	void onComplete(String response);

	void onError(BaseException e);
}
