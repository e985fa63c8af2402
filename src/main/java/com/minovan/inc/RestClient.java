package com.minovan.inc;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request to a URL that carries its parameters in the query string, or for a POST or PUT
 * also in a form body. The body of the reply is kept whatever the HTTP status, because the app
 * reads "status" from the JSON itself.
 */
public class RestClient {

	public enum RequestMethod { GET, POST, PUT, DELETE }

	private final String url;
	private String response;
	private String body;

	public RestClient(String url) {
		this.url = url;
	}

	public void execute(RequestMethod method) throws Exception {
		HttpUriRequest request;
		switch (method) {
			case POST: request = new HttpPost(url); break;
			case PUT: request = new HttpPut(url); break;
			case DELETE: request = new HttpDelete(url); break;
			default: request = new HttpGet(url);
		}
		if (body != null && request instanceof HttpEntityEnclosingRequest) {
			StringEntity form = new StringEntity(body, "UTF-8");
			form.setContentType("application/x-www-form-urlencoded");
			((HttpEntityEnclosingRequest) request).setEntity(form);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);
			response = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** Form parameters, already encoded ("name=value&..."), for a POST or PUT. */
	public void setBody(String body) {
		this.body = body;
	}

	public String getResponse() {
		return response;
	}
}
