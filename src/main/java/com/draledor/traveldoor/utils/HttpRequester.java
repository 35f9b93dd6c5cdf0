/*
 * Sends HTTP/1.1 GET requests with the Apache client and turns the response into strings.
 * executeGet sends the request and returns the raw response, or logs and returns null if anything
 * throws. fetchBody and fetchRedirectAndBody both call it and then read the body through
 * AppUtils.readStream. Both catch every exception, so they never throw and fall back to empty
 * strings instead.
 */
package com.draledor.traveldoor.utils;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpRequester {

	/**
	 * Prepended to every error log tag in executeGet and fetchBody.
	 */
	public String logPrefix = "HttpMethod ";

	public HttpResponse executeGet(String url) {
		Log.i("HTTPGET", "URL: " + url);
		HttpResponse httpResponse = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			httpParameters.setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// A new client is built on each call, so no connections or settings are shared between
			// requests.
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Content-Type", "application/json");

			httpResponse = httpClient.execute(httpGet);

		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			Log.e(logPrefix + "HttpGet ConnectTimeoutException",
					"ConnectTimeoutException: " + e.toString());
		} catch (java.io.UnsupportedEncodingException e) {
			Log.e(logPrefix + "HttpGet UnsupportedEncodingException",
					"UnsupportedEncodingException: " + e.toString());
		} catch (org.apache.http.client.ClientProtocolException e) {
			Log.e(logPrefix + "HttpGet ClientProtocolException",
					"ClientProtocolException: " + e.toString());
		} catch (java.io.IOException e) {
			Log.e(logPrefix + "HttpGet IOException", "IOException: "
					+ e.toString());
		} catch (Exception e) {
			Log.e(logPrefix + "HttpGet UnknownException", "Unknown Exception: "
					+ e.toString());
		}

		return httpResponse;
	}

	public String fetchBody(String url) {
		HttpResponse httpResponse = executeGet(url);

		String bodyContent = "";
		try {

			// When executeGet returned null, this dereference throws a NullPointerException. The
			// final catch logs it, and the empty string stays as the result.
			bodyContent = AppUtils.readStream(httpResponse.getEntity()
					.getContent());
			Log.i("HTTPGET details", "HTTPGET Result: " + bodyContent);

		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			Log.e(logPrefix + "HttpGet ConnectTimeoutException",
					"ConnectTimeoutException: " + e.toString());
		} catch (java.io.UnsupportedEncodingException e) {
			Log.e(logPrefix + "HttpGet UnsupportedEncodingException",
					"UnsupportedEncodingException: " + e.toString());
		} catch (org.apache.http.client.ClientProtocolException e) {
			Log.e(logPrefix + "HttpGet ClientProtocolException",
					"ClientProtocolException: " + e.toString());
		} catch (java.io.IOException e) {
			Log.e(logPrefix + "HttpGet IOException", "IOException: "
					+ e.toString());
		} catch (Exception e) {
			Log.e(logPrefix + "HttpGet UnknownException", "Unknown Exception: "
					+ e.toString());
		}

		return bodyContent;
	}

	public String fetchRedirectAndBody(String url) {
		HttpResponse httpResponse = executeGet(url);

		String redirectUrl = "";
		try {
			Header[] headers = httpResponse.getAllHeaders();
			int headerSize = headers.length;

			// Header names are compared case-sensitively. If several Location headers are present
			// the last one wins, and without any, redirectUrl stays empty.
			for (int i = 0; i < headerSize; i++) {
				Header h = headers[i];
				if (h.getName().equals("Location")) {
					redirectUrl = h.getValue();
				}
			}
			Log.i("HTTPMethod", "httpGetHeaderLocation: " + redirectUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String result = "";
		try {
			result = AppUtils.readStream(httpResponse.getEntity().getContent());
			Log.i("HTTPMethod", "httpGet Content: " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The two parts are joined with six asterisks, so a response with no Location header and a
		// body of "ok" gives "******ok".
		return redirectUrl + "******" + result;

	}
}
