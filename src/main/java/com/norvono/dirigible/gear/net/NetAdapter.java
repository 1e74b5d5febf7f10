/*
 * Wraps low-level connection setup and one-shot HTTP fetching as static helpers. The socket and
 * channel openers turn I/O failures into BaseException with the target address appended.
 * getHttpResponse picks GET or POST from the runtime type of its parameter argument. Each request
 * builds its own HttpClient, reads the whole body into memory and decodes it with the caller's
 * charset. A failed GET is retried once for any exception, while a failed POST is retried once
 * only when the connection could not be made. The retry methods log the error with the elapsed
 * time and return null instead of throwing, so a failed request yields null rather than an
 * exception.
 */
package com.norvono.dirigible.gear.net;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Parameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class NetAdapter {
	public static final String HTTP_METHOD = "HTTP_METHOD";
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";
	
	/**
	 * ************************************************************************** <br/>
	 * 阻塞连接 <br/>
	 * <br/>
	 * @param host
	 * @param port
	 * @param timeout
	 * @return
	 */
	public static Socket getSyncConnection(String host, int port, int timeout) throws Exception
	{
		// connect blocks for at most timeout milliseconds, and 0 means wait without limit, as
		// java.net.Socket defines. A host name that cannot be resolved leaves the
		// InetSocketAddress unresolved without throwing, so the failure appears as
		// UnknownHostException from connect.
		try
		{
			// A port outside 0..65535 makes this constructor throw IllegalArgumentException, which
			// is not caught here and reaches the caller unwrapped.
			InetSocketAddress isa = new InetSocketAddress(host, port);
			Socket socket = new Socket();
			/*
			 * connect isa to socket, namely, isa is server, socket is client.
			 */
			socket.connect(isa, timeout);
			
			return socket;
		}
		catch (UnknownHostException uhe)
		{
			// UnknownHostException is a subclass of IOException, so this catch has to stay ahead
			// of the next one; both wrap the cause and append the target in the form host:port.
			BaseException te = new BaseException(uhe);
			te.setAppendMessage(host + ":" + port);
			throw te;
		}
		catch (IOException ioe)
		{
			BaseException te = new BaseException(ioe);
			te.setAppendMessage(host + ":" + port);
			throw te;
		}
	}
	
	/**
	 * Same as the host-name overload but with an already resolved address; the appended message
	 * uses InetAddress.toString, which has the form name/literal-ip.
	 */
	public static Socket getSyncConnection(InetAddress inetAddress, int port, int timeout) throws Exception
	{
		try
		{
			InetSocketAddress isa = new InetSocketAddress(inetAddress, port);
			Socket socket = new Socket();
			/*
			 * connect isa to socket, namely, isa is server, socket is client.
			 */
			socket.connect(isa, timeout);
			
			return socket;
		}
		catch (UnknownHostException uhe)
		{
			BaseException te = new BaseException(uhe);
			te.setAppendMessage(inetAddress + ":" + port);
			throw te;
		}
		catch (IOException ioe)
		{
			BaseException te = new BaseException(ioe);
			te.setAppendMessage(inetAddress + ":" + port);
			throw te;
		}
	}
	
	/**
	 * ************************************************************************** <br/>
	 * 非阻塞连接 <br/>
	 * <br/>
	 * @param host
	 * @param port
	 * @param isBlock
	 * @return
	 */
	public static SocketChannel getAsyncConnection(String host, int port, boolean isBlock) throws Exception
	{
		try
		{
			SocketChannel socketChannel = SocketChannel.open();

			// The blocking mode is set before connect. With isBlock false, connect may return
			// before the handshake completes, and the caller has to finish it with finishConnect.
			// With isBlock true, connect returns only once the connection is made.
			socketChannel.configureBlocking(isBlock);
			InetSocketAddress isa = new InetSocketAddress(host, port);

			socketChannel.connect(isa);
			
			return socketChannel;
		}
		catch (IOException ioe)
		{
			// The appended message also records the blocking flag, in the form host:port:false.
			BaseException te = new BaseException(ioe);
			te.setAppendMessage(host + ":" + port + ":" + isBlock);
			throw te;
		}
	}
	
	/**
	 * Variant of the host-name overload taking a resolved address; the behaviour is otherwise
	 * identical.
	 */
	public static SocketChannel getAsyncConnection(InetAddress inetAddress, int port, boolean isBlock) throws Exception
	{
		try
		{
			SocketChannel socketChannel = SocketChannel.open();

			socketChannel.configureBlocking(isBlock);
			InetSocketAddress isa = new InetSocketAddress(inetAddress, port);

			socketChannel.connect(isa);
			
			return socketChannel;
		}
		catch (IOException ioe)
		{
			BaseException te = new BaseException(ioe);
			te.setAppendMessage(inetAddress + ":" + port + ":" + isBlock);
			throw te;
		}
	}
	
	/**
	 * ************************************************************************** <br/>
	 * 1）按charset解码返回 <br/>
	 * 2）超时按conf/parameter.properties中的参数 <br/>
	 * <br/>
	 * @param uri
	 * @param charset
	 * @param uriParameters String时以GET方式拼接到uri之后，Map时以POST方式提交
	 * @return  
	 */
	public static String getHttpResponse(String uri, String charset, Object uriParameters)
	{
		// Both timeouts are looked up through Parameter on every call rather than being held in
		// this class.
		return getHttpResponse(uri, charset, uriParameters, 
				Parameter.getIntItem("systematism", "conf", "parameter.properties", "HTTP_CONNECT_TIMEOUT"), 
				Parameter.getIntItem("systematism", "conf", "parameter.properties", "HTTP_SOCKET_TIMEOUT")
				);
	}
	
	/**
	 * ************************************************************************** <br/>
	 * 1）按charset解码返回 <br/>
	 * 2）超时依外部传递参数 <br/>
	 * <br/>
	 * @param uri
	 * @param charset
	 * @param uriParameters
	 * @param connectionTimeout
	 * @param socketTimeout
	 * @return  
	 */
	public static String getHttpResponse(String uri, String charset, Object uriParameters, int connectionTimeout, int socketTimeout)
	{
		//HTTP
		if(String.class.getName().equals(uriParameters.getClass().getName()))
		{
			return getHttpResponseByGet(uri + uriParameters, charset, connectionTimeout, socketTimeout);
		}
		else if(uriParameters instanceof Map)
		{
			// Any Map goes to POST under an unchecked cast; keys and values are later turned into
			// text with String.valueOf, so non-String entries still produce form fields.
			return getHttpResponseByPost(uri, charset, (Map<String,String>)uriParameters, connectionTimeout, socketTimeout);
		}
		
		// Any other parameter type sends no request.
		return null;
	}
	
	@SuppressWarnings("null")
	private static String getHttpResponseByGet(String uri, final String charset, int connectionTimeout, int socketTimeout)
	{
		// A null, blank or literal "null" URI gives null without sending a request and without the
		// retry.
		if(uri==null || "".equals(uri.trim()) || "null".equals(uri.trim()))
		{
			return null;
		}
		
		// A fresh client per call means connections are not pooled between requests; the outer
		// finally closes it on every path.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpGet httpGet = new HttpGet(uri.trim());
            // 配置请求的超时设置
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(
                    		Parameter.getIntItem("systematism", "conf", "parameter.properties", "HTTP_CONNECTION_REQUEST_TIMEOUT")
                    		)
                    .setConnectTimeout(connectionTimeout)
                    .setSocketTimeout(socketTimeout)
                    .build();
            // The pool wait limit comes from HTTP_CONNECTION_REQUEST_TIMEOUT in the properties,
            // while the connect and socket timeouts come from the arguments; the socket timeout
            // bounds each wait for data, not the whole transfer.
            httpGet.setConfig(requestConfig);
            // The status code is not checked, so an error page's body is decoded and returned just
            // like a successful one.
            CloseableHttpResponse response = httpclient.execute(httpGet);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try
            {
            	HttpEntity entity = response.getEntity();
                is = entity.getContent();
                IOBase.write(baos, is, IOBase.BUFFER_SIZE);
                // An unknown charset name throws UnsupportedEncodingException here, which reaches
                // the outer catch and triggers the retry.
                return new String(baos.toByteArray(), charset);
            }
            finally
            {
            	baos.close();
            	if(is!=null)
            	{
            		is.close();
            	}
                response.close();
                httpGet.abort();
            }
		}
		catch(Exception e)
		{
			// 失败后重试一次
			try
			{
				// Closing here frees this client before the second attempt builds its own; the
				// outer finally closes it again once the retry has returned.
				httpclient.close();
			}
			catch (IOException ioe)
			{
			}
			// The retry's result, null included, becomes this method's result, so a GET is sent at
			// most twice.
			return getHttpResponseByGetAgain(uri, charset, connectionTimeout, socketTimeout);
		}
		finally
		{
			try
			{
				httpclient.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}
	
	@SuppressWarnings("null")
	private static String getHttpResponseByGetAgain(String uri, final String charset, int connectionTimeout, int socketTimeout)
	{
		// The elapsed time covers only this second attempt and is logged in milliseconds.
		long startTime = System.currentTimeMillis();
		// The URI is not checked here, because the only caller has already rejected null and blank
		// values.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpGet httpGet = new HttpGet(uri.trim());
            // 配置请求的超时设置
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(
                    		Parameter.getIntItem("systematism", "conf", "parameter.properties", "HTTP_CONNECTION_REQUEST_TIMEOUT")
                    		)
                    .setConnectTimeout(connectionTimeout)
                    .setSocketTimeout(socketTimeout)
                    .build();
            httpGet.setConfig(requestConfig);
            CloseableHttpResponse response = httpclient.execute(httpGet);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try
            {
            	HttpEntity entity = response.getEntity();
                is = entity.getContent();
                IOBase.write(baos, is, IOBase.BUFFER_SIZE);
                return new String(baos.toByteArray(), charset);
            }
            finally
            {
            	baos.close();
            	if(is!=null)
            	{
            		is.close();
            	}
                response.close();
                httpGet.abort();
            }
		}
		catch(Exception e)
		{
			DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, "HTTP RESPONSE'S GET["+uri+","+charset+"]: "+e.getMessage()+", 耗时："+(System.currentTimeMillis()-startTime));
			return null;
		}
		finally
		{
			try
			{
				httpclient.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}
	
	@SuppressWarnings("null")
	private static String getHttpResponseByPost(String uri, final String charset, Map<String, String> uriParameters, int connectionTimeout, int socketTimeout)
	{
		// Same early exit as the GET path; no request and no retry.
		if(uri==null || "".equals(uri.trim()) || "null".equals(uri.trim()))
		{
			return null;
		}
		
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpPost httpPost = new HttpPost(uri.trim());
            // 配置请求的超时设置
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(
                    		Parameter.getIntItem("systematism", "conf", "parameter.properties", "HTTP_CONNECTION_REQUEST_TIMEOUT")
                    		)
                    .setConnectTimeout(connectionTimeout)
                    .setSocketTimeout(socketTimeout)
                    .build();
            httpPost.setConfig(requestConfig);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Form fields follow the map's key order, and a null value is sent as the text "null".
            for(Object key : uriParameters.keySet().toArray())
            {
            	nvps.add(new BasicNameValuePair(String.valueOf(key), String.valueOf(uriParameters.get(key))));
            }
            // The form body is encoded in the charset given.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, charset));
            // Any status still returns its body; only exceptions reach the catch below.
            CloseableHttpResponse response = httpclient.execute(httpPost);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try
            {
            	HttpEntity entity = response.getEntity();
                is = entity.getContent();
                IOBase.write(baos, is, IOBase.BUFFER_SIZE);
                return new String(baos.toByteArray(), charset);
            }
            finally
            {
            	baos.close();
            	if(is!=null)
            	{
            		is.close();
            	}
                response.close();
                httpPost.abort();
            }
		}
		catch(Exception e)
		{
			try
			{
				httpclient.close();
			}
			catch (IOException ioe)
			{
			}
			// Only a post that never reached the server is sent again, so none is processed twice.
			if (e instanceof ConnectException || e instanceof ConnectTimeoutException)
			{
				return getHttpResponseByPostAgain(uri, charset, uriParameters, connectionTimeout, socketTimeout);
			}
			// Other failures, such as a read timeout after the body was sent, are logged once and
			// give null without a second POST.
			DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, "HTTP RESPONSE'S POST["+uri+","+charset+"]: "+e.getMessage());
			return null;
		}
		finally
		{
			try
			{
				httpclient.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}
	
	@SuppressWarnings("null")
	private static String getHttpResponseByPostAgain(String uri, final String charset, Map<String, String> uriParameters, int connectionTimeout, int socketTimeout)
	{
		// Timing starts before the client is built, so client setup is counted in the logged
		// duration.
		long startTime = System.currentTimeMillis();
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpPost httpPost = new HttpPost(uri.trim());
            // 配置请求的超时设置
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(
                    		Parameter.getIntItem("systematism", "conf", "parameter.properties", "HTTP_CONNECTION_REQUEST_TIMEOUT")
                    		)
                    .setConnectTimeout(connectionTimeout)
                    .setSocketTimeout(socketTimeout)
                    .build();
            httpPost.setConfig(requestConfig);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for(Object key : uriParameters.keySet().toArray())
            {
            	nvps.add(new BasicNameValuePair(String.valueOf(key), String.valueOf(uriParameters.get(key))));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, charset));
            CloseableHttpResponse response = httpclient.execute(httpPost);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try
            {
            	HttpEntity entity = response.getEntity();
                is = entity.getContent();
                IOBase.write(baos, is, IOBase.BUFFER_SIZE);
                return new String(baos.toByteArray(), charset);
            }
            finally
            {
            	baos.close();
            	if(is!=null)
            	{
            		is.close();
            	}
                response.close();
                httpPost.abort();
            }
		}
		catch(Exception e)
		{
			// Failure of the second POST is final: it is logged with the elapsed milliseconds and
			// null is returned.
			DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, "HTTP RESPONSE'S POST["+uri+","+charset+"]: "+e.getMessage()+", 耗时："+(System.currentTimeMillis()-startTime));
			return null;
		}
		finally
		{
			try
			{
				httpclient.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}
}
