package com.galrazo.fccinterface.net;

import android.os.AsyncTask;
import android.os.Looper;

import com.galrazo.fccinterface.FcException;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Runs HttpManager requests off the calling thread and reports the outcome through a
 * RequestListener.
 */
public class AsyncNetRequestRunner {
	
	/**
	 * host请求
	 * @param url
	 * 				请求地址
	 * @param params
	 * 				请求参数
	 * @param httpMethod
	 * 				请求方法：{@link HttpManager#HTTPMETHOD_GET},{@link HttpManager#HTTPMETHOD_POST}
	 * @param listener
	 * 				请求回调接口
	 */
	public static void request(final String url, final List<? extends NameValuePair> params,
			final String httpMethod, final RequestListener listener) {
		 // A null file means nothing is uploaded. HttpManager then sends a plain GET or a
		 // URL-encoded form.
		 request(url, params, httpMethod, null, listener);
	}
	
	/**
	 * 上传文件
	 * @param url
	 * 				请求路径
	 * @param params
	 * 				请求参数
	 * @param httpMethod
	 * 				请求方法：{@link HttpManager#HTTPMETHOD_GET},{@link HttpManager#HTTPMETHOD_POST}
	 * @param file
	 * 				文件
	 * @param listener
	 * 				请求回调接口
	 */
	public static void request(final String url,final List<? extends NameValuePair> params,
			final String httpMethod, final File file, final RequestListener listener) {
		// Starts a new thread for each call. Listener callbacks run on this worker thread, not on
		// the UI thread.
		Thread thread = new Thread() {
            public void run() {
                // Gives the worker thread a Looper, so a callback that constructs a Handler does
                // not throw.
                Looper.prepare(); 
            	try {
                    String resp = HttpManager.openUrl(url, httpMethod, params,file);
                    listener.onComplete(resp);
                } catch (FcException e) {
                    listener.onError(e);
                }
            }
        };
        thread.start();
	}

	/**
	 * host请求,线程堵塞时，使用此方法
	 * @param url
	 * 				请求地址
	 * @param params
	 * 				请求参数
	 * @param httpMethod
	 * 				请求方法：{@link HttpManager#HTTPMETHOD_GET},{@link HttpManager#HTTPMETHOD_POST}
	 * @param listener
	 * 				请求回调接口
	 */
	public static void requestUseAsyncTask(final String url,final List<? extends NameValuePair> params,
			final String httpMethod, final RequestListener listener) {
		requestUseAsyncTask(url, params, httpMethod, null, listener);
	}
	
	/**
	 * 上传文件,线程堵塞时，使用此方法
	 * @param url
	 * 				请求路径
	 * @param params
	 * 				请求参数
	 * @param httpMethod
	 * 				请求方法：{@link HttpManager#HTTPMETHOD_GET},{@link HttpManager#HTTPMETHOD_POST}
	 * @param file
	 * 				文件
	 * @param listener
	 * 				请求回调接口
	 */
	public static void requestUseAsyncTask(final String url, final List<? extends NameValuePair> params,
    		final String httpMethod, final File file, final RequestListener listener) {
    	 // AsyncTask runs onPostExecute on the main thread, so listeners used here may touch the
    	 // UI.
    	 @SuppressWarnings("unchecked")
		AsyncTask<Object,Object,Object> task = new AsyncTask<Object,Object,Object>(){

			@Override
			protected Object doInBackground(Object... arg0) {
				Object result;
				try {
                    result = HttpManager.openUrl(url, httpMethod, params,file);
				} catch (FcException e) {
					// The exception is returned as the result so that onPostExecute can route it
					// to onError on the main thread.
					result = e; 
                }
				return result;
			}
			
			@Override
			protected void onPostExecute(Object result){
				// Only an object whose class is exactly FcException goes to onError. Anything else
				// is cast to the response string.
				if (result.getClass().equals(FcException.class)){
					listener.onError((FcException) result);
				} else {
					listener.onComplete((String) result);
				}
				return ;
			}
		};
		task.execute();
    }
}
