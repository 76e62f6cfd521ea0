package com.tc.net;

import android.util.Log;

import com.tc.TCApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TCNetUtil
{

    private static final String TAG = "TCNetUtil";
    private static final int TIMEOUT_CONNECTION = 30000;
    private static final int TIMEOUT_SOCKET = 30000;
    private static final char[] HEX_DIGITS =
    {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    private static Object mLock = new Object();
    private static CookieStore mCookie = null;

    public static HttpClient getHttpClient(boolean isHttps)
    {
        DefaultHttpClient result = null;
        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);

        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

        HttpProtocolParams.setUserAgent(httpParameters, TCApplication.userAgent);

        HttpClientParams.setRedirecting(httpParameters, false);// 设置是否进入重定向
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
        if (isHttps)
        {
            try
            {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);
                result = setCookie(new DefaultHttpClient(ccm, httpParameters));
            } catch (Exception e)
            {
                e.printStackTrace();
                result = setCookie(new DefaultHttpClient(httpParameters));
            }
        } else
        {
            result = setCookie(new DefaultHttpClient(httpParameters));
        }
        // A request for another machine goes to the server of TCApplication.serverUrl, with its URL's path and query.
        final HttpHost server = URIUtils.extractHost(URI.create(TCApplication.serverUrl));
        final HttpRoutePlanner direct = result.getRoutePlanner();
        result.setRoutePlanner(new HttpRoutePlanner() {
            @Override
            public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
                boolean here = target.getHostName().equals("localhost") || target.getHostName().startsWith("127.");
                return here ? direct.determineRoute(target, request, context) : new HttpRoute(server);
            }
        });
        return result;
    }

    private static DefaultHttpClient setCookie(DefaultHttpClient httpClient)
    {
        synchronized (mLock)
        {
            if (mCookie == null)
            {
                mCookie = httpClient.getCookieStore();
            } else
            {
                httpClient.setCookieStore(mCookie);
            }
            return httpClient;
        }
    }

    public static void clearCookie()
    {
        synchronized (mLock)
        {
            if (mCookie != null)
            {
                mCookie = null;
            }
        }
    }

    /**
     * 请求字符串需要转码的话，如中文，需要自己把字符串转成UTF-8格式
     */
    public static HttpGet getHttpGet(String url, Map<String, Object> parameters, boolean isTCFormat)
    {
        HttpGet result = null;
        if (isTCFormat)
        {
            if (parameters != null)
            {
                Iterator<Entry<String, Object>> it = parameters.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, Object> map = it.next();
                    url += "/";
                    url += map.getKey() + "/" + map.getValue();
                }
            }
            result = new HttpGet(url);
        } else
        {
            if (parameters != null)
            {
                url += "?";
                Iterator<Entry<String, Object>> it = parameters.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, Object> map = it.next();
                    url += map.getKey() + "=" + map.getValue();
                    url += "&";
                }
                url = url.substring(0, url.length() - 1);
            }

            result = new HttpGet(url);
        }
        return result;
    }

    public static InputStream httpGet2InputStream(String url, Map<String, Object> parameters, boolean isTCFormat)
    {
        boolean isHttps = url.startsWith("https://");
        HttpGet httpGet = getHttpGet(url, parameters, isTCFormat);
        return httpRequest2InputStream(isHttps, httpGet);
    }

    public static String httpGet2String(String url, Map<String, Object> parameters, boolean isTCFormat)
    {
        boolean isHttps = url.startsWith("https://");
        HttpGet httpGet = getHttpGet(url, parameters, isTCFormat);
        return httpRequest2String(isHttps, httpGet);
    }

    public static InputStream httpPost2InputStream(String url, Map<String, Object> parameters,
            boolean hasMultiMultipartEntity)
    {
        InputStream result = null;

        HttpPost httpPost = new HttpPost(url);
        if (parameters != null)
        {
            if (hasMultiMultipartEntity)
            {
                MultipartEntity entity = new MultipartEntity();
                Iterator<Entry<String, Object>> it = parameters.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, Object> map = it.next();
                    entity.addPart(map.getKey(), (ContentBody) map.getValue());
                }
                httpPost.setEntity(entity);
                boolean isHttps = url.startsWith("https://");
                result = httpRequest2InputStream(isHttps, httpPost);
            } else
            {
                List<BasicNameValuePair> entity = new ArrayList<BasicNameValuePair>();
                Iterator<Entry<String, Object>> it = parameters.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, Object> map = it.next();
                    entity.add(new BasicNameValuePair(map.getKey(), String.valueOf(map.getValue())));
                }
                UrlEncodedFormEntity entityValue;
                try
                {
                    entityValue = new UrlEncodedFormEntity(entity, "UTF-8");
                    httpPost.setEntity(entityValue);
                    boolean isHttps = url.startsWith("https://");
                    result = httpRequest2InputStream(isHttps, httpPost);
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String httpPost2String(String url, Map<String, Object> parameters, boolean hasMultiMultipartEntity)
    {
        String result = null;

        HttpPost httpPost = new HttpPost(url);
        if (parameters != null)
        {
            if (hasMultiMultipartEntity)
            {
                MultipartEntity entity = new MultipartEntity();
                Iterator<Entry<String, Object>> it = parameters.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, Object> map = it.next();
                    entity.addPart(map.getKey(), (ContentBody) map.getValue());
                }
                httpPost.setEntity(entity);
                boolean isHttps = url.startsWith("https://");
                result = httpRequest2String(isHttps, httpPost);
            } else
            {
                List<BasicNameValuePair> entity = new ArrayList<BasicNameValuePair>();
                Iterator<Entry<String, Object>> it = parameters.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, Object> map = it.next();
                    entity.add(new BasicNameValuePair(map.getKey(), String.valueOf(map.getValue())));
                }
                UrlEncodedFormEntity entityValue;
                try
                {
                    entityValue = new UrlEncodedFormEntity(entity, "UTF-8");
                    httpPost.setEntity(entityValue);
                    boolean isHttps = url.startsWith("https://");
                    result = httpRequest2String(isHttps, httpPost);
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String postJSONData(String url, JSONObject jsonObject)
    {
        String responseString = null;

        // Create a new HttpClient and Post Header
        HttpParams myParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(myParams, 10000);
        HttpConnectionParams.setSoTimeout(myParams, 10000);
        HttpClient httpclient = new DefaultHttpClient(myParams);

        try
        {
            HttpPost httppost = new HttpPost(url.toString());
            httppost.setHeader("Content-type", "application/json");

            StringEntity se = new StringEntity(jsonObject.toString());
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            httppost.setEntity(se);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity resEntity = response.getEntity();
            responseString = EntityUtils.toString(resEntity);

        } catch (ClientProtocolException e)
        {
            Log.e("ClientProtocolException", e.toString());
        } catch (IOException e)
        {
            Log.e("IOException", e.toString());
        }
        return responseString;
    }

    private static InputStream httpRequest2InputStream(boolean isHttps, HttpRequestBase request)
    {
        InputStream result = null;
        try
        {
            HttpClient httpClient = getHttpClient(isHttps);
            if (httpClient != null)
            {
                HttpResponse httpResponse = httpClient.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK)
                {
                    result = httpResponse.getEntity().getContent();
                } else if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
                {
                    Header[] headers = httpResponse.getHeaders("Location");
                    if (headers != null && headers.length != 0)
                    {
                        // Follow the last Location header once with a fresh client
                        request.abort();
                        httpClient = getHttpClient(isHttps);
                        if (httpClient != null)
                        {
                            HttpGet httpGet;
                            String newUrl = headers[headers.length - 1].getValue();
                            httpGet = new HttpGet(newUrl);
                            httpResponse = httpClient.execute(httpGet);
                            result = httpResponse.getEntity().getContent();
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, "clientRequest", e);
        }
        return result;
    }

    private static String httpRequest2String(boolean isHttps, HttpRequestBase request)
    {
        String result = null;
        try
        {
            HttpClient httpClient = getHttpClient(isHttps);
            if (httpClient != null && request != null)
            {
                HttpResponse httpResponse = httpClient.execute(request);
                if (httpResponse != null)
                    result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
            }
        } catch (Exception e)
        {
            Log.e(TAG, "clientRequest", e);
        }
        return result;
    }

    public static void addMd5AndTime(int time, Map<String, Object> parameters)
    {
        String timeS = String.valueOf(time);
        parameters.put("m", getMd5(timeS, parameters));
        parameters.put("t", timeS);
    }

    public static String getMd5(String time, Map<String, Object> parameters)
    {
        List<String> params = new ArrayList<String>();
        for (Entry<String, Object> e : parameters.entrySet())
        {
            params.add(e.getKey() + "=" + e.getValue());
        }
        Collections.sort(params);
        StringBuilder param = new StringBuilder();
        for (int i = 0, size = params.size(); i < size; i++)
        {
            param.append(params.get(i));
            if (i != size - 1)
            {
                param.append("&");
            }
        }
        // 使用MD5加密
        String m = time + "SIGN_SALT_PREFIX_PLACEHOLDER" + param.toString() + "SIGN_SALT_SUFFIX_PLACEHOLDER";
        String md5 = toMd5(m);
        return md5;
    }

    public static String toMd5(String str)
    {
        return toMd5(str.getBytes(), HEX_DIGITS);
    }

    private static String toHexString(byte[] b, char[] HEX)
    {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
            sb.append(HEX[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String toMd5(byte[] bytes, char[] HEX)
    {
        String result = "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            result = toHexString(md.digest(), HEX);
        } catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "toMd5", e);
        }
        return result;
    }
}
