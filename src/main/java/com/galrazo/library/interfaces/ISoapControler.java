package com.galrazo.library.interfaces;

import com.galrazo.library.utils.net.RequestListener;

/**
 * 会议服务器的请求，均在主线程回调。
 */
public interface ISoapControler {

	/** 创建会议，结果由IldapResultHandle.analysisCreateConference解析 */
	void asyncCreateConference(String confName, String[] memberUids, RequestListener listener);

	/** 结束（删除）会议 */
	void asyncConferDelorFinish(String mid, RequestListener listener);

	/** 离开会议 */
	void asyncLeaveLyncServer(String number, RequestListener listener);
}
