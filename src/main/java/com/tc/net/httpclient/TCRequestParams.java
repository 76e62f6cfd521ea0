/*
 * Holds request parameters in a sorted map and turns them into what an HTTP request needs: a query
 * string appended to a URL, a form or multipart request entity, and a debug string. A value may be
 * a String, a List of strings (one pair per element under the same key), a File, or any other
 * object. getParamsList flattens the map into name/value pairs, which feed both the query string
 * and the URL-encoded entity, while getEntity switches to multipart once any value is a File.
 * Because the map is a TreeMap, every output lists keys in ascending order.
 */
package com.tc.net.httpclient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class TCRequestParams extends TreeMap<String, Object> {

	private static final long serialVersionUID = -7842418429655038618L;

	private static String ENCODING = "UTF-8";
	
	protected String PARAMETER_SEPARATOR = "&";
	protected String NAME_VALUE_SEPARATOR = "=";
	protected String QUERY_SEPERATOR = "?";

	/**
	 * Example: {b=2, a=[x, y]} flattens to a=x, a=y, b=2; a null value adds no pair, and a File
	 * value reaches the last branch and contributes its toString().
	 */
	protected List<NameValuePair> getParamsList(){
		List<NameValuePair> lparams = new ArrayList<NameValuePair>();
		for (String key : this.keySet()) {
			Object value = this.get(key);
			if(value instanceof String){
				lparams.add(new BasicNameValuePair(key, (String) value));
			}else if(value instanceof List){
				@SuppressWarnings("unchecked")
				List<String> vlist = (List<String>) value;
				for (String v : vlist) {
					lparams.add(new BasicNameValuePair(key, v));
				}
			}else if(value!=null){
				lparams.add(new BasicNameValuePair(key, value.toString()));
			}
		}
		return lparams;
	}
	
	/**
	 * A null encoding falls back to ISO-8859-1; URLEncoder turns spaces into '+' and reserved
	 * characters into %XX, so in UTF-8 "a b&c" becomes "a+b%26c". An unsupported charset name
	 * comes out as an unchecked IllegalArgumentException.
	 */
	String encode(final String content, final String encoding) {
        try {
            return URLEncoder.encode(content, encoding != null ? encoding :
                "ISO-8859-1");
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    /**
     * Both branches join pairs the same way, with '&' only between pairs and never in front; true
     * percent-encodes names and values in UTF-8, false writes them raw. Example: {a=1, b=x y}
     * gives "a=1&b=x+y" with encoding and "a=1&b=x y" without.
     */
    protected String getFormParamsString(Boolean encoding) {
    	if(encoding){
    		final StringBuilder result = new StringBuilder();
            final List<NameValuePair> params = this.getParamsList();
            for (final NameValuePair parameter : params) {
                final String encodedName = encode(parameter.getName(), ENCODING);
                final String value = parameter.getValue();
                final String encodedValue = value != null ? encode(value, ENCODING) : "";
                if (result.length() > 0) {
                    result.append(PARAMETER_SEPARATOR);
                }
                result.append(encodedName);
                result.append(NAME_VALUE_SEPARATOR);
                result.append(encodedValue);
            }
            return result.toString();
    	}else{
    		final StringBuilder result = new StringBuilder();
            final List<NameValuePair> params = this.getParamsList();
            for (final NameValuePair parameter : params) {
                final String encodedName = parameter.getName();
                final String value = parameter.getValue();
                final String encodedValue = value != null ? value : "";
                if (result.length() > 0) {
                    result.append(PARAMETER_SEPARATOR);
                }
                result.append(encodedName);
                result.append(NAME_VALUE_SEPARATOR);
                result.append(encodedValue);
            }
            return result.toString();
    	}
    }
    
    public String getUrlWithQueryString(final String url) {
        String fullUrl = url;
        String paramString = getFormParamsString(true);
        if (paramString.length() > 0) {
            if (!url.contains(QUERY_SEPERATOR)) {
                fullUrl += QUERY_SEPERATOR;
            } else if (!url.endsWith(QUERY_SEPERATOR) && !url.endsWith(PARAMETER_SEPARATOR)) {
                fullUrl += PARAMETER_SEPARATOR;
            }
            fullUrl += paramString;
        }
        return fullUrl;
    }
    
    public HttpEntity getEntity(){
    	HttpEntity entity = null;
    	// Here String and List values become UTF-8 text parts and File values become file parts; a
    	// value of any other type adds no part.
    	if(this.isMultipart()){
    		MultipartEntity multipartEntity = new MultipartEntity();
    		for (String key : this.keySet()) {
    			Object value = this.get(key);
    			if(value instanceof String){
    				multipartEntity.addPart(key, StringBody.create((String) value, Charset.forName(ENCODING)));
    			}else if(value instanceof List){
    				@SuppressWarnings("unchecked")
    				List<String> vlist = (List<String>) value;
    				for (String v : vlist) {
    					multipartEntity.addPart(key, StringBody.create(v, Charset.forName(ENCODING)));
    				}
    			}else if(value instanceof File){
    				multipartEntity.addPart(key, new FileBody((File)value));
    			}
    		}
    		entity = multipartEntity;
    	}else{
    		try {
    			// If creating the entity throws, the exception is printed and null is returned.
    			entity = new UrlEncodedFormEntity(this.getParamsList(), "UTF-8");
    		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	return entity;
    }
    
    /**
     * All values are scanned, so a single File anywhere makes the whole request multipart.
     */
    private Boolean isMultipart(){
    	Collection<Object> values = this.values();
    	for (Object obj : values) {
			if(obj instanceof File){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * Every pair, the first included, is preceded by '&', and a File prints as the word FILE
     * rather than its contents, e.g. "&a=1&f=FILE".
     */
    public String toString(){
	    StringBuilder result = new StringBuilder();
	    for (String key : this.keySet()) {
	        Object value = this.get(key);
	        if(value instanceof String){
	        	result.append(PARAMETER_SEPARATOR);
	        	result.append(key);
	        	result.append(NAME_VALUE_SEPARATOR);
	        	result.append(value);
	        }else if(value instanceof List){
	        	@SuppressWarnings("unchecked")
				List<String> valueList = (List<String>) value;
	        	for (String v : valueList) {
	        		result.append(PARAMETER_SEPARATOR);
		        	result.append(key);
		        	result.append(NAME_VALUE_SEPARATOR);
		        	result.append(v);
				}
	        }else if(value instanceof File){
	        	result.append(PARAMETER_SEPARATOR);
	        	result.append(key);
	        	result.append(NAME_VALUE_SEPARATOR);
	        	result.append("FILE");
	        }else if(value!=null){
	        	result.append(PARAMETER_SEPARATOR);
	        	result.append(key);
	        	result.append(NAME_VALUE_SEPARATOR);
	        	result.append(value);
	        }
	    }
	    return result.toString();
    }
    
}
