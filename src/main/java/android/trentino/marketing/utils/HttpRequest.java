/*
 * Shares one AndroidHttpClient through a lazily created singleton and returns each response body
 * as a stream without checking the status code. Callers own each returned stream and must close
 * it.
 */
package android.trentino.marketing.utils;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class HttpRequest {
	
	private static HttpRequest instance;
	
	private HttpGet get;

	private AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
	
	public static HttpRequest getInstance(){
		if(instance == null)
			instance = new HttpRequest();
		return instance;
	}
	
	public AndroidHttpClient getHttpClient(){
		return httpclient;
	}
	
	/**
	 * Cancels only the most recent GET. Before any GET the field is null, and the resulting
	 * exception is caught and printed.
	 */
	public void abort(){
		try{
			get.abort();
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public InputStream executeGETRequest(String url) throws ClientProtocolException, IOException{
		get = new HttpGet(url);
		HttpResponse response = httpclient.execute(get);
        HttpEntity entity = response.getEntity();
        return entity.getContent();
	}
	
	/**
	 * Parameters, when given, are sent form-urlencoded. POSTs are not kept in a field, so abort()
	 * cannot cancel them.
	 */
	public InputStream executePOSTRequest(String url, List<NameValuePair> parameters) throws ClientProtocolException, IOException{
		HttpPost httppost = new HttpPost(url);
		if(parameters!=null){
			httppost.setEntity(new UrlEncodedFormEntity(parameters));
		}
		HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        return entity.getContent();
	}
	
}
