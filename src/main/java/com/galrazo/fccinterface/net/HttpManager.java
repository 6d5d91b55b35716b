/*
 * Runs blocking HTTP requests through the Apache HttpClient API and returns the outcome as a
 * string, an entity or a Bundle, with failures turned into FcException. Each request method builds
 * a client with createHttpClient, or reuses one from a caller's slot. createHttpClient picks HTTP
 * or HTTPS and the port from the URL. The method then executes a GET, POST or DELETE and reads the
 * body through readHttpResponse, which also handles gzip. The chunked uploads send one block per
 * call as an octet-stream body with range, session and checksum headers. They return the server's
 * X-Checksum so the caller can pass it into the call for the next block.
 */
package com.galrazo.fccinterface.net;

import android.os.Bundle;
import android.text.TextUtils;

import com.galrazo.fccinterface.FcException;
import com.galrazo.fccinterface.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpManager {
	
	/**
	 * Sentinel rather than a real timeout: passing this value to createHttpClient selects the
	 * separate 5 s connect and 20 s socket timeouts.
	 */
	private static final int defalut = 10000;
	
	private static final int SET_CONNECTION_TIMEOUT = 5000;
	private static final int SET_SOCKET_TIMEOUT = 20000;
	
	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";
	
	/**
	 * Size of the read buffer in fileContentToUpload, so one openUrlUploadFile call sends at most
	 * 32768 file bytes.
	 */
	private static final int BLOCK_SIZE = 1024 * 32;   // 块缓冲区大小
	private static final int CACHE_SIZE = 1024 * 1024; // 缓冲区大小
	public static final String HTTPSHEAD = "https://";
	public static final String HTTPHEAD = "http://";
	
	//url 错误
	public static final int ILLEGAL_URL = -1;
	//本地URL
	public static final int NATIVE_URL = 1;
	//网络URL
	public static final int NET_URL = 0;
	/**
	 * Has no "://", so analysisUrl also treats "https..." and any other string beginning with
	 * "http" as a network URL.
	 */
	private static final String NET_URL_START = "http";
	
	/**
	 * 同步请求
	 * @param url
	 *            请求URL 可以做参数设备
	 * @param httpMethod
	 *           请求方法 
	 * @param params
	 *            请求参数
	 * @return String 请求结果
	 */
	public static String openUrl(String url, String httpMethod, List<? extends NameValuePair> params)
		throws FcException {
		// With no file, a POST sends params as a URL-encoded form.
		return openUrl(url,httpMethod,params,null);
	}
	
	/**
	 * 同步请求
	 * @param url
	 *            请求URL 可以做参数设备
	 * @param httpMethod
	 *           请求方法 
	 * @param params
	 *            请求参数
	 * @param file
	 *            文件
	 * @return String 请求结果
	 */
	public static String openUrl(String url, String httpMethod, List<? extends NameValuePair> params, File file)
	throws FcException {
		
		// A new client is created on every call and shut down at its end. Only status 200 counts as
		// success, so 201 or 204 are also thrown as FcException.
		HttpClient httpClient = null;
		try {
			httpClient = createHttpClient(defalut,url);
			HttpUriRequest request = null;
			
			// The comparison is case-sensitive, so the method must be exactly "GET", "POST" or
			// "DELETE".
			if (httpMethod.equals(HTTPMETHOD_GET)) {
				request = new HttpGet(url);
			} else if (httpMethod.equals(HTTPMETHOD_POST)) {
				request = new HttpPost(url);
				// With a file, the request is multipart: each non-null param becomes a UTF-8 text part,
				// then the file goes in a part named "file". Without a file, params (if any) are sent
				// as a UTF-8 URL-encoded form.
				if(file != null){
					MultipartEntity mulentity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
					if (params != null) {
						for (NameValuePair pair : params) {
							if (pair != null) {
								mulentity.addPart(pair.getName(),new StringBody(pair.getValue(), Charset.forName("UTF-8")));
							}
						}	
					}
					FileBody filebody = new FileBody(file);
					mulentity.addPart("file", filebody);
					((HttpPost) request).setEntity(mulentity);
				} else if (params != null) {
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
			}else if (httpMethod.equals("DELETE")){
				request = new HttpDelete(url);
			}
			
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// The body is read before throwing so that the server's error text travels in the
			// FcException along with the status code.
			if (statusCode != HttpStatus.SC_OK) {
				String result = readHttpResponse(response);
				throw new FcException(statusCode,result);
			}
			
			return readHttpResponse(response);
		} catch (FcException e){
			throw new FcException(e);
		} catch (IOException e) {
			throw new FcException(e);
		} catch (IllegalArgumentException e){
			// Reported with the same 405 code that createHttpClient uses for a URL it cannot
			// handle.
			throw new FcException(405);
		} finally {
			if (httpClient != null) {
				// Runs after the body has been copied into a String, so shutting down the
				// connections does not affect the returned value.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * The caller can keep the client through a one-element array used as an in/out slot; this
	 * method does not shut that client down, so it stays usable for later calls.
	 */
	public static String openUrl(HttpClient[] handlerClient,String url, String httpMethod, List<? extends NameValuePair> params, File file)
	throws FcException {
		HttpClient httpClient = null;
		try{
			// A null or zero-length array gets a fresh client that is not stored; a new
			// HttpClient[1] gets a fresh client stored at index 0; a filled slot is reused as is.
			if(handlerClient == null || handlerClient.length <= 0 || handlerClient[0] == null){
				httpClient = createHttpClient(defalut, url);
				if(handlerClient != null && handlerClient.length > 0){
					handlerClient[0] = httpClient;
				}
			} else {
				httpClient = handlerClient[0];
			}
			HttpUriRequest request = null;
			
			if (httpMethod.equals(HTTPMETHOD_GET)) {
				request = new HttpGet(url);
			} else if (httpMethod.equals(HTTPMETHOD_POST)) {
				request = new HttpPost(url);
				if(file != null){
					MultipartEntity mulentity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
					if (params != null) {
						for (NameValuePair pair : params) {
							if (pair != null) {
								mulentity.addPart(pair.getName(),new StringBody(pair.getValue(), Charset.forName("UTF-8")));
							}
						}	
					}
					FileBody filebody = new FileBody(file);
					mulentity.addPart("file", filebody);
					((HttpPost) request).setEntity(mulentity);
				} else if (params != null) {
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
			}else if (httpMethod.equals("DELETE")){
				request = new HttpDelete(url);
			}
			
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			
			if (statusCode != HttpStatus.SC_OK) {
				String result = readHttpResponse(response);
				throw new FcException(statusCode,result);
			}
			
			return readHttpResponse(response);
			
		} catch (FcException e){
			throw new FcException(e);
		} catch (IOException e) {
			throw new FcException(e);
		} catch (IllegalArgumentException e){
			throw new FcException(405);
		}
	}
	
	/**
	 * 同步请求(适用于图片)
	 * @param url
	 *            请求URL
	 * @return HttpEntity 请求结果
	 */
	public static HttpEntity openUrl(String url)
		throws FcException {
		
    	// Only a non-200 status shuts the client down. On success the connection stays open
    	// because the returned entity's content is still read from it, and here the body is
    	// neither read nor gzip-decoded.
    	try {
    		HttpClient httpClient = createHttpClient(defalut,url);
    		HttpUriRequest request = null;
    		request = new HttpGet(url);
    		HttpResponse response = httpClient.execute(request);
    		StatusLine status = response.getStatusLine();
    		int statusCode = status.getStatusCode();
    		if (statusCode != HttpStatus.SC_OK) {
    			httpClient.getConnectionManager().shutdown();
    			// The exception carries only the status code, not the response text.
    			throw new FcException(statusCode);
    		}
    		
    		return response.getEntity();
    	} catch (FcException e){
    		throw new FcException(e);
    	} catch (IOException e) {
    		throw new FcException(e);
    	} catch (IllegalArgumentException e){
    		throw new FcException(405);
    	}
    }
	
	/**
	 * 分块上传文件
	 * @param url
	 *            请求URL
	 * @param filePath
	 *            文件路径
	 * @param sessionId
	 *            会话ID
	 * @param checkSum
	 *            上一块的校验值
	 * @param readableFileSize
	 *            已上传的字节数
	 * @return Bundle 含 checkSum、statusCode、result
	 */
	public static Bundle openUrlUploadFile(String url, String filePath,String sessionId, String checkSum, int readableFileSize)
		throws FcException {
		// A null or empty path is reported as 404 before any client is built.
		if(filePath == null || TextUtils.isEmpty(filePath))
			throw new FcException(404);
		
		HttpClient httpClient = null;
		try {
			String lastCheckSum = null;
    		httpClient = createHttpClient(defalut,url);
    		HttpPost request = new HttpPost(url);

    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		// Headers are added to request and the block bytes are written into bos. These are
    		// then copied into a ByteArrayEntity, so the body has a known length.
    		fileContentToUpload(request, bos, filePath, readableFileSize, sessionId, checkSum); 

    		byte[] b = bos.toByteArray();  
    		bos.close();
    		request.setEntity(new ByteArrayEntity(b));

    		HttpResponse response = httpClient.execute(request);
    		// Read before the status check. On success it becomes "checkSum" in the result, or
    		// null when the header is absent, and the caller passes it back as checkSum for the
    		// next block.
    		Header xchecksum = response.getFirstHeader("X-Checksum");
    		if(xchecksum != null){
    			lastCheckSum = xchecksum.getValue();
    		}
    		StatusLine status = response.getStatusLine();
    		int statusCode = status.getStatusCode();
    		// Here both 200 and 201 count as success, unlike openUrl, which accepts only 200.
    		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
    			String result = readHttpResponse(response);
    			throw new FcException(statusCode,result);
    		}

    		Bundle value = new Bundle();
    		value.putString("checkSum", lastCheckSum);
    		value.putInt("statusCode", statusCode);
    		String result = readHttpResponse(response);
    		value.putString("result", result);
    		return value;
    	} catch (FcException e){
    		throw new FcException(e);
    	} catch (IOException e) {
    		throw new FcException(e);
    	} catch (IllegalArgumentException e){
    		throw new FcException(405);
    	} finally {
    		if (httpClient != null) {
    			httpClient.getConnectionManager().shutdown();
    		}
    	}
			
    }
	
	/**
	 * Uploads a block the caller already holds, using the same slot rule as the array variant of
	 * openUrl, and does not shut the client down. progress is the block's start offset and
	 * contentLength is the whole file size. The whole buffer is sent because fileBuffer.length is
	 * passed as the block length.
	 */
	public static Bundle openUrlUploadFile2(HttpClient[] handlerClient, String url, byte[] fileBuffer,String sessionId, String checkSum, int progress, long contentLength)
	throws FcException {	
		try {	
			// Starts as "", so a missing X-Checksum header leaves "" in the Bundle, where
			// openUrlUploadFile leaves null.
			String lastCheckSum = "";
			
			HttpClient httpClient = null;
			if(handlerClient == null || handlerClient.length <= 0 || handlerClient[0] == null){
				httpClient = createHttpClient(defalut, url);
				if(handlerClient != null && handlerClient.length > 0){
					handlerClient[0] = httpClient;
				}
			} else {
				httpClient = handlerClient[0];
			}
			
    		HttpPost request = new HttpPost(url);
    		
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		fileContentToUpload2(request, bos, fileBuffer, progress, sessionId, checkSum,contentLength,fileBuffer.length); 

    		byte[] b = bos.toByteArray();  
    		bos.close();
    		request.setEntity(new ByteArrayEntity(b));

    		HttpResponse response = httpClient.execute(request);
    		Header xchecksum = response.getFirstHeader("X-Checksum");
    		if(xchecksum != null){
    			lastCheckSum += xchecksum.getValue();
    		}
    		StatusLine status = response.getStatusLine();
    		int statusCode = status.getStatusCode();
    		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
    			String result = readHttpResponse(response);
    			throw new FcException(statusCode,result);
    		}
    		
    		Bundle value = new Bundle();
    		value.putString("checkSum", lastCheckSum);
    		value.putInt("statusCode", statusCode);
    		String result = readHttpResponse(response);
    		value.putString("result", result);
    		return value;
    	} catch (FcException e){
    		throw new FcException(e);
    	} catch (IOException e) {
    		throw new FcException(e);
    	} catch (IllegalArgumentException e){
    		throw new FcException(405);
    	}
		
	}
	
	/**
	 * 创建一个httpclient,使用默认超时时间
	 * @param url
	 * 			请求URL
	 * @return
	 * 			HttpClient,创建失败时为null
	 */
	public static HttpClient createHttpClient(String url){
		// Returns null instead of throwing when the client cannot be built, for example for a
		// malformed url.
		HttpClient httpClient = null;
		try {
			httpClient = createHttpClient(defalut,url);
		} catch (FcException e){
		}
		return httpClient;
	}
	
	/**
	 * 创建一个HttpClient,socket超时设置为默认指定时间
	 * @param timeOut
	 * 			超时时间
	 * @param url
	 * 			请求URL,用于确定协议和端口
	 */
	public static HttpClient createHttpClient(int timeOut,String url) throws FcException{
		HttpClient httpClient = null;
		try {
			String port = "80";
			
			boolean ishttps = false;
			if (url.indexOf(HTTPSHEAD) >= 0){
				port = "443";
				ishttps = true;
			}
			
			int uriPort = new URI(url).getPort();
			if (uriPort >= 0){
				port = String.valueOf(uriPort);
			}
			
			
			BasicHttpParams params = new BasicHttpParams();
			// Every caller in this class passes the sentinel and so gets 5 s to connect and 20 s
			// per read; any other value sets both timeouts.
			if (timeOut == defalut){
				HttpConnectionParams.setConnectionTimeout(params,SET_CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(params, SET_SOCKET_TIMEOUT);
			} else {
				HttpConnectionParams.setConnectionTimeout(params,timeOut);
				HttpConnectionParams.setSoTimeout(params, timeOut);
			}
			// 设置我们的HttpClient支持HTTP和HTTPS两种模式  
			SchemeRegistry schreg = new SchemeRegistry();
			
			if (!port.equals("443"))
				schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			if (!port.equals("80"))
				schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			if (ishttps){
				// 使用系统默认的SSLSocketFactory来创建SSL的Scheme
				Scheme sch = new Scheme("https", SSLSocketFactory.getSocketFactory(), Integer.parseInt(port));  
				// 注册我们的Scheme
				schreg.register(sch);
			} else {
				// 在URL指定的端口上注册HTTP的Scheme
				Scheme sch = new Scheme("http", PlainSocketFactory.getSocketFactory(),Integer.parseInt(port));  
				schreg.register(sch);
			}

			// A thread-safe manager lets one client serve requests from several threads, which
			// matters for clients kept in a slot and reused.
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schreg);
			 
			httpClient = new DefaultHttpClient(manager,params);
		} catch(Exception ex) {
			// Any failure is reported as 405, including a null or malformed url.
			throw new FcException(405);
		}
		return httpClient;
	}
	
	/**
	 * 读取返回的内容
	 * @param httpResponse
	 *            请求返回对象
	 * @return String 返回的结果
	 */
	private static String readHttpResponse(HttpResponse httpResponse) throws IOException {
		// A read error is thrown; a response without a body gives "". A gzip body is decompressed
		// when Content-Encoding mentions gzip. Bytes are decoded with the platform default charset.
		String result = "";
		HttpEntity entity = httpResponse.getEntity();
		if (entity == null) {
			return result;
		}
		try {
			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			if (header != null
					&& header.getValue().toLowerCase().indexOf("gzip") > -1) {
				// The header value is lower-cased first, so "GZIP" also matches. The gzip stream
				// wraps the raw content before the copy loop starts.
				inputStream = new GZIPInputStream(inputStream);
			}
			int readBytes = 0;
			// Copies in 512-byte reads until read returns -1, so the whole body is held in memory.
			byte[] sBuffer = new byte[512];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			result = new String(content.toByteArray());
			return result;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalArgumentException e){
			e.printStackTrace();
			return result;
		}
	}
	
	/**
	 * 
     * 分析URL
     * @param specialUrl
     *
     * @return -1 错误URL 1表示本地Url 0表示网络请求
     */
	public static int analysisUrl(String specialUrl){
		if (specialUrl == null || TextUtils.isEmpty(specialUrl)){
			return ILLEGAL_URL;
		} else {
			if (specialUrl.startsWith(NET_URL_START)){
				return NET_URL;
			}
			return NATIVE_URL;
		}
	}
	
	/**
	 * 检查URL是否使用SSL访问
	 * @param url
	 * 			检查是否为ssl的URL
	 */
	public static boolean checkIsUseSSL(String url){
		if (url.startsWith("ssl")){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Reads the file block at offset range into buf, adds range, session and content-type headers
	 * to post, and writes the block to out. The range is inclusive: range 32768 with size 32768 in
	 * a 100000-byte file gives "bytes 32768-65535/100000", and range 0 with size 1000 gives "bytes
	 * 0-999/100000".
	 */
	private static void fileContentToUpload(HttpPost post, OutputStream out, String filePath, int range,String sessionId, String checkSum) 
	throws FcException {
		File file = new File(filePath);
		
		byte[] buf = new byte[BLOCK_SIZE];
		long fileLeng  = file.length();
		StringBuilder sb = new StringBuilder();
		
		try {
			int size = FileUtils.getBytesFromFile(buf,filePath, range);
			// A negative size adds no headers and writes nothing, so the request body is empty.
			if (size > -1) {
				if(range > 0){
					post.addHeader("X-Content-Range", "bytes " + range + "-" + (range+size-1) + "/" + fileLeng);
					// Sent only for blocks after the first, carrying the checksum the server
					// returned for the previous block.
					post.addHeader("X-Last-Checksum",checkSum);
				} else
					post.addHeader("X-Content-Range", "bytes " + 0+ "-" + (size-1) + "/" + fileLeng);
				post.addHeader("X-Session-ID",sessionId);  
				post.addHeader("Content-Type", "application/octet-stream");
				byte[] res = sb.toString().getBytes();
				out.write(res);
				out.write(buf, 0, size);
			}
		} catch (IOException e) {
			throw new FcException(e);
		}

	}
	
	/**
	 * Uses the same header scheme with bytes supplied by the caller: progress 4096, fileLength
	 * 4096 and contentLength 10000 give "bytes 4096-8191/10000". The only caller passes
	 * fileBuffer.length, so the guard below never fails.
	 */
	private static void fileContentToUpload2(HttpPost post, OutputStream out, byte[] fileBuffer, int progress,String sessionId, String checkSum,long contentLength, int fileLength) 
	throws FcException {
		
		StringBuilder sb = new StringBuilder();
		
		try {
			if (fileLength > -1) {
				if(progress > 0){
					post.addHeader("X-Content-Range", "bytes " + progress + "-" + (progress+fileLength-1) + "/" + contentLength);
					post.addHeader("X-Last-Checksum",checkSum);
				} else{
					post.addHeader("X-Content-Range", "bytes " + 0+ "-" + (fileLength-1) + "/" + contentLength);
				}
				post.addHeader("X-Session-ID",sessionId);
				post.addHeader("Content-Type", "application/octet-stream");
				byte[] res = sb.toString().getBytes();
				out.write(res);
				out.write(fileBuffer, 0, fileLength);
			}
		} catch (IOException e) {
			throw new FcException(e);
		}

	}
	
}
