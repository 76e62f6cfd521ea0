/*
 * Wraps the Weibo open API for one signed-in account: it installs the SDK with the app key and
 * scope, loads the persisted OAuth2 token, and uses that token's value and uid in every request.
 * Each public async method builds request parameters, performs the HTTP call inside an AsyncTask's
 * doInBackground, stores the outcome in fields of the anonymous task, and hands it to a
 * TCStatusListener from onPostExecute. Responses are screened by isError and then parsed into
 * TCWeibo and TCWeiboUser through the shared static helpers getTcWeibo and getTCUser. Compound
 * operations such as getAllFriends, hasFollowTC and getLoginUser chain these calls through nested
 * listeners.
 */
package com.tc.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TCSinaWeibo {
	/**
	 * SharedPreferences file name and key under which getLoginUser persists the signed-in user's
	 * screen name.
	 */
	private static final String WEIBO_INFO="SINA_WEIBO_INFO";
	private static final String USER_SCREEN_NAME="USER_SCREEN_NAME";
	
	/**
	 * Weibo REST endpoints; the GET calls append a UTF-8 form-encoded query to these, and the POST
	 * calls send the parameters as the body.
	 */
	private static final String SEND_WEIBO_URL="https://api.weibo.com/2/statuses/update.json";
	private static final String SEND_WEIBO_WITH_PIC_URL="https://upload.api.weibo.com/2/statuses/upload.json";
	private static final String GET_FRIENDS_URL="https://api.weibo.com/2/friendships/friends.json";
	private static final String FOLLOW_URL="https://api.weibo.com/2/friendships/create.json";
	private static final String A_B_RELATION_URL="https://api.weibo.com/2/friendships/show.json";
	private static final String REDIRECT_URI = "http://www.redirect.example"; 
	private static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,friendships_groups_read,"
			+ "friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,"
			+ "invitation_write";
	private static final String GET_WEIBO_BY_ID_URL="https://api.weibo.com/2/statuses/show.json";
	private static final String GET_WEIBOS_BY_IDS_URL="https://api.weibo.com/2/statuses/show_batch.json";
	private static final String GET_COMMENTS_BY_ID_URL="https://api.weibo.com/2/comments/show.json";
	private static final String COMMENT_URL="https://api.weibo.com/2/comments/create.json";
	private static final String USER_INFO_RUL="https://api.weibo.com/2/users/show.json";
	private static final String REPOST_RUL="https://api.weibo.com/2/statuses/repost.json";
	private static final String USER_TIMELINE_RUL="https://api.weibo.com/2/statuses/user_timeline.json";
	
	/**
	 * Target uid for hasFollowTC and followTC.
	 */
	private static final String TC_UID="1234567890";

	/**
	 * Token read from AccessTokenKeeper; logOut sets it to null, while the request methods call
	 * getToken and getUid on it without a null check, so they need it to be set.
	 */
	private Oauth2AccessToken mAccessToken;
	
	/**
	 * In-memory cache for getLoginUser; once set, later calls return it without a network request.
	 */
	private String userScreenName;
	
	public TCSinaWeibo(Context context,String CONSUMER_KEY,String CONSUMER_SECRET){
		// The SDK must be installed with the app key, redirect URI and scope before the persisted
		// token is read on the next line.
		WbSdk.install(context,new AuthInfo(context,CONSUMER_KEY, REDIRECT_URI, SCOPE));
		mAccessToken =AccessTokenKeeper.readAccessToken(context);
		if(mAccessToken.isSessionValid()){
		}
	}
	
	/**
	 * Re-reads the persisted token, for example after an authorisation flow elsewhere has saved a
	 * new one.
	 */
	public void reloadToken(Context context){
		mAccessToken=AccessTokenKeeper.readAccessToken(context);
	}
	
	/**
	 * Null-safe, so it can be called after logOut to decide whether the request methods may run.
	 */
	public boolean isAuthorised(){
		return mAccessToken!=null && mAccessToken.isSessionValid();
	}
	
	public void logOut(Context context){
		// Clears both the persisted copy and the in-memory reference, so a later reloadToken reads
		// the cleared store rather than the old token.
		AccessTokenKeeper.clear(context);
		mAccessToken=null;
	}
	
	/**
	 * A null or empty body counts as an error, as does a body containing both "error_code" and
	 * "error"; because && binds tighter than ||, the expression is empty || (both substrings).
	 */
	private boolean isError(String result){
		return TextUtils.isEmpty(result) || result.contains("error_code") && result.contains("error");
	}
	
	/**
	 * Every field is read with getString or getInt, so a single missing or mistyped key makes the
	 * whole user null after printing the stack trace; callers must check for null.
	 */
	public static TCWeiboUser getTCUser(JSONObject userInfo){
		TCWeiboUser user=null;
		try{
			user=new TCWeiboUser("SINA",
					userInfo.getString("id"), 
					userInfo.getString("screen_name"),
					userInfo.getString("gender"),
					userInfo.getString("name"),
					userInfo.getString("url"),
					userInfo.getString("profile_image_url"),
					userInfo.getString("location"),
					userInfo.getString("description"),
					userInfo.getInt("followers_count"),
					userInfo.getInt("friends_count"),
					userInfo.getInt("statuses_count"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * Returns null when the nested "user" object is missing or unparseable, or when id,
	 * created_at, text or source is missing, so callers filter out nulls.
	 */
	public static TCWeibo getTcWeibo(JSONObject weiboJsonObject){
		TCWeibo weibo=null;
		try {
			final JSONObject userJsonObject=weiboJsonObject.getJSONObject("user");
			TCWeiboUser user=getTCUser(userJsonObject);
			if(user!=null){
				weibo=new TCWeibo();
				weibo.id=weiboJsonObject.getString("id");
				weibo.created_at=weiboJsonObject.getString("created_at");
				weibo.text=weiboJsonObject.getString("text");
				weibo.source=weiboJsonObject.getString("source");
				weibo.user=user;
				// The picture fields use optString and the counters optInt, so an absent picture
				// gives an empty string and an absent count gives 0 rather than failing the parse.
				weibo.thumbnail_pic=weiboJsonObject.optString("thumbnail_pic");
				weibo.bmiddle_pic=weiboJsonObject.optString("bmiddle_pic");
				weibo.original_pic=weiboJsonObject.optString("original_pic");
				weibo.reposts_count=weiboJsonObject.optInt("reposts_count");
				weibo.comments_count=weiboJsonObject.optInt("comments_count");
				weibo.attitudes_count=weiboJsonObject.optInt("attitudes_count");
				final JSONObject geoJsonObject=weiboJsonObject.optJSONObject("geo");
				if(geoJsonObject!=null){
					try{
						// First tries the named geo fields; if any is missing, the JSONException
						// drops into the coordinates fallback below.
						weibo.geo=weibo.new Geo(geoJsonObject.getDouble("longitude"), 
								geoJsonObject.getDouble("latitude"), 
								geoJsonObject.getString("city_name"),
								geoJsonObject.getString("province_name"),
								geoJsonObject.getString("address"));
					}catch (JSONException e) {
						// fall back to the [latitude, longitude] coordinates array
						final JSONArray jsonArray=geoJsonObject.getJSONArray("coordinates");
						// If "coordinates" is also absent, this getJSONArray throws to the outer
						// catch, so the whole weibo becomes null.
						weibo.geo=weibo.new Geo(jsonArray.getDouble(1),jsonArray.getDouble(0), null,null, null);
						System.out.println("日！！");
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return weibo;
	}
	
	/**
	 * Fetches one page of the signed-in user's friends; cursor selects the page, and the listener
	 * receives a TCWeiboFriends holding the requested cursor, the server's next_cursor and the
	 * parsed users, or null with isSucceed false.
	 */
	public void getFriends(final int count,final int cursor,final int trim_status,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
            // Written on the background thread and read in onPostExecute; it stays null on a
            // non-200 status, an error body or any exception.
            TCWeiboFriends friends=null;
            @Override
            protected Void doInBackground(Void... params) {
            	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
            	parameters.add(new BasicNameValuePair("uid",mAccessToken.getUid()));
            	parameters.add(new BasicNameValuePair("count",""+count));
            	parameters.add(new BasicNameValuePair("cursor",""+cursor));
            	parameters.add(new BasicNameValuePair("trim_status",""+trim_status));
            	// With count 200, cursor 0 and trim_status 1 the query reads
            	// access_token=…&uid=…&count=200&cursor=0&trim_status=1.
            	final HttpGet httpGet=new HttpGet(GET_FRIENDS_URL+"?"+URLEncodedUtils.format(parameters,"UTF-8"));
            	
        		final HttpClient httpClient=TCNetUtil.getHttpClient(true);
	            try{
	            	final HttpResponse response=httpClient.execute(httpGet);
	                final int stateCode=response.getStatusLine().getStatusCode();
	                if(stateCode==200){
	                    final String result=EntityUtils.toString(response.getEntity());
	                    if(!isError(result)){
	                    	final ArrayList<TCWeiboUser> users=new ArrayList<TCWeiboUser>();
	                        JSONObject userList=new JSONObject(result);
	                        JSONArray userArray=userList.getJSONArray("users");                        
	                        for(int i=0;i<userArray.length();i++){
	                        	final JSONObject userInfo=userArray.getJSONObject(i);
	                        	// Each element is parsed with getTCUser, which yields null for a
	                        	// user object it cannot read, and the result is added as returned.
	                        	users.add(getTCUser(userInfo));
	                        }
	                        // next_cursor is read after the users loop, so a response without it
	                        // discards the parsed users and reports failure.
	                        friends=new TCWeiboFriends(cursor, userList.getInt("next_cursor"), users);
	                	}
	                }
	            } catch (ClientProtocolException e){
	            	e.printStackTrace();
	            }catch (IOException e){
	            	e.printStackTrace();
	            }catch (JSONException e) {
	            	e.printStackTrace();
	            }
	            return null;
	        }

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					// Runs on the main thread, so the listener may touch UI directly.
					tcStatusListener.onTCStatus( friends!=null, friends);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Walks every friends page at 200 users per request, appending each page to one shared list
	 * and re-issuing getFriends with the returned cursor until it reaches 0.
	 */
	public void getAllFriends(final TCStatusListener tcStatusListener){
		final ArrayList<TCWeiboUser> users=new ArrayList<TCWeiboUser>();

		// The anonymous listener passes itself as this for the follow-up pages, so one instance
		// drives the whole loop and keeps the users list in its closure.
		getFriends(200, 0, 1, new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean isSucceed, Object obj) {
				final TCWeiboFriends friends=(TCWeiboFriends)obj;
				if(friends==null){
					// A failed page ends the walk with false, but still hands over whatever
					// earlier pages collected; tcStatusListener is called without a null check, so
					// it is required here.
					tcStatusListener.onTCStatus(false, users);
				}else{
					users.addAll(friends.users);
					// A nextCursor of 0 means there are no more pages.
					if(friends.nextCursor==0){
						tcStatusListener.onTCStatus(true, users);						
					}else{
						getFriends(200, friends.nextCursor, 1, this);	
					}
				}
			}
		});
	}
	
	
	/**
	 * Asks the friendship endpoint about the relation from aUid to bUid and reports a two-element
	 * array, or null with false on any failure.
	 */
	public void isAfollowB(final String aUid,final String bUid,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
            boolean[] relations=null;
            @Override
            protected Void doInBackground(Void... params) {
            	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
            	parameters.add(new BasicNameValuePair("source_id",aUid));
            	parameters.add(new BasicNameValuePair("target_id",bUid));
            	final HttpGet httpGet=new HttpGet(A_B_RELATION_URL+"?"+URLEncodedUtils.format(parameters,"UTF-8"));
            	
        		final HttpClient httpClient=TCNetUtil.getHttpClient(true);
	            try{
	            	final HttpResponse response=httpClient.execute(httpGet);
	                final int stateCode=response.getStatusLine().getStatusCode();
	                if(stateCode==200){
	                    final String result=EntityUtils.toString(response.getEntity());
	                    if(!isError(result)){
	                        final JSONObject source=new JSONObject(result).getJSONObject("source");
	                        // Index 0 is the source's followed_by flag and index 1 its following
	                        // flag, each true only when the field's string form is exactly "true".
	                        relations=new boolean[]{"true".equals(source.getString("followed_by")),
	                        		"true".equals(source.getString("following"))};
	                	}
	                }
	            } catch (ClientProtocolException e){
	            	e.printStackTrace();
	            }catch (IOException e){
	            	e.printStackTrace();
	            }catch (JSONException e) {
	            	e.printStackTrace();
	            }
	            return null;
	        }

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus( relations!=null, relations);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Sends a form-encoded POST to follow uid; the listener gets true only for a 200 status with a
	 * non-error body and always gets null as data.
	 */
	public void follow(final String uid,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
            boolean isSucceed=false;
            @Override
            protected Void doInBackground(Void... params) {
            	final HttpPost httpPost=new HttpPost(FOLLOW_URL);
            	final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
            	parameters.add(new BasicNameValuePair("uid",uid));
	            try{
					httpPost.setEntity(new UrlEncodedFormEntity(parameters,"UTF-8"));
	                final HttpClient httpClient=TCNetUtil.getHttpClient(true);
	            	final HttpResponse response=httpClient.execute(httpPost);
	                final int stateCode=response.getStatusLine().getStatusCode();
	                if(stateCode==200){
	                    final String result=EntityUtils.toString(response.getEntity());
	                    if(!isError(result)){
	                        isSucceed=true;
	                	}
	                }
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
	            } catch (ClientProtocolException e){
	            	e.printStackTrace();
	            }catch (IOException e){
	            	e.printStackTrace();
	            }
	            return null;
	        }

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus( isSucceed, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Checks whether the signed-in user follows TC_UID by asking isAfollowB with the user as
	 * source and reading the following flag.
	 */
	public void hasFollowTC(final TCStatusListener tcStatusListener){
		isAfollowB(mAccessToken.getUid(), TC_UID, new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean isSucceed, Object obj) {
				boolean hasFollowTC=false;
				if(isSucceed){
					final boolean[] relations=(boolean[])obj;
					// Index 1 is the source's following flag, so true means the signed-in user
					// follows TC_UID; on failure the reported value stays false while isSucceed
					// carries the failure.
					hasFollowTC=relations[1];
				}
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, hasFollowTC);
				}
			}
		});
	}
	
	public void followTC(final TCStatusListener tcStatusListener){
		follow(TC_UID,tcStatusListener);
	}
	
	/**
	 * Fetches one status by id; success requires both a non-error body and a parse through
	 * getTcWeibo that does not return null.
	 */
	public void getWeiboById(final String id,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
			boolean isSucceed=false;
			TCWeibo tcWeibo=null;
			@Override
			protected Void doInBackground(Void... params) {
	        	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
	        	parameters.add(new BasicNameValuePair("id",id));
	        	final String result=TCNetUtil.httpGet2String(GET_WEIBO_BY_ID_URL+"?"+URLEncodedUtils.format(parameters,"UTF-8"), 
	    				null, false);
	            if(!isError(result)){
	            	try {
						tcWeibo=getTcWeibo(new JSONObject(result));
						if(tcWeibo!=null){
							isSucceed=true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, tcWeibo);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Asynchronous wrapper around the synchronous overload below; success simply means that
	 * overload returned a non-null list.
	 */
	public void getWeibosByIds(final ArrayList<String> ids,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
			boolean isSucceed=false;
			ArrayList<TCWeibo> tcWeibos=null;
			@Override
			protected Void doInBackground(Void... params) {
				tcWeibos=getWeibosByIds(ids);
            	if(tcWeibos!=null){
            		isSucceed=true;
            	}
	            return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, tcWeibos);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Runs on the calling thread, which is why the async overload calls it from doInBackground;
	 * returns null on an error body or JSON failure, otherwise a list that may be empty.
	 */
	public ArrayList<TCWeibo> getWeibosByIds(final ArrayList<String> ids){
		ArrayList<TCWeibo> tcWeibos=null;
    	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
    	final StringBuilder stringBuilder=new StringBuilder();
    	// Joins the ids with commas and then drops the trailing one, so ["11","22"] becomes
    	// "11,22"; an empty list leaves the builder empty and sends an empty ids value.
    	for(String id:ids){
    		stringBuilder.append(id+",");
    	}
    	if(stringBuilder.length()>0){
    		stringBuilder.deleteCharAt(stringBuilder.length()-1);
    	}
    	parameters.add(new BasicNameValuePair("ids",stringBuilder.toString()));
    	final String result=TCNetUtil.httpGet2String(GET_WEIBOS_BY_IDS_URL+"?"+URLEncodedUtils.format(parameters,"UTF-8"), 
				null, false);
        if(!isError(result)){
        	try {
				final JSONArray jsonArray=new JSONObject(result).getJSONArray("statuses");
				//解决乱序
				final ArrayList<TCWeibo> tempTcWeibos=new ArrayList<TCWeibo>();
        		for(int i=0;i<jsonArray.length();i++){
					final TCWeibo tcWeibo=getTcWeibo(jsonArray.getJSONObject(i));
					if(tcWeibo!=null){
						tempTcWeibos.add(tcWeibo);	
					}
	        	}
        		// Rebuilds the result in the caller's id order: for ids ["22","11"] and a response
        		// listing 11 then 22, the output is 22 then 11; ids with no parsed status are left
        		// out, and a repeated id adds its status once per occurrence.
        		tcWeibos=new ArrayList<TCWeibo>();
        		for(String id:ids){
        			for(TCWeibo weibo:tempTcWeibos){
        				if(weibo.id.equals(id)){
        					tcWeibos.add(weibo);
        					break;
        				}
        			}
        		}
        		tempTcWeibos.clear();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return tcWeibos;
	}
	
	/**
	 * Fetches comments on status id; since_id, max_id, count and page are each sent only when
	 * non-empty or positive, so null, "" or 0 leaves the server's default in place.
	 */
	public void getCommentsById(final String id,final String since_id,
			final String max_id,final int count,final int page,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
			boolean isSucceed=false;
			ArrayList<TCWeibo> tcWeibos=null;
			@Override
			protected Void doInBackground(Void... params) {
	        	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
	        	parameters.add(new BasicNameValuePair("id",id));
	        	if(!TextUtils.isEmpty(since_id)){
	        		parameters.add(new BasicNameValuePair("since_id",since_id));
	        	}
	        	if(!TextUtils.isEmpty(max_id)){
	        		parameters.add(new BasicNameValuePair("max_id",max_id));
	        	}
	        	if(count>0){
	        		parameters.add(new BasicNameValuePair("count",String.valueOf(count)));
	        	}
	        	if(page>0){
	        		parameters.add(new BasicNameValuePair("page",String.valueOf(page)));
	        	}
	        	final String result=TCNetUtil.httpGet2String(GET_COMMENTS_BY_ID_URL+"?"+URLEncodedUtils.format(parameters,"UTF-8"), 
	    				null, false);
	            if(!isError(result)){
	            	try {
						final JSONArray jsonArray=new JSONObject(result).getJSONArray("comments");
						tcWeibos=new ArrayList<TCWeibo>();
						for(int i=0;i<jsonArray.length();i++){
							// Comment objects are parsed with the same getTcWeibo, so each comment
							// must carry id, created_at, text, source and a user, or it is
							// skipped.
							final TCWeibo tcWeibo=getTcWeibo(jsonArray.getJSONObject(i));
							if(tcWeibo!=null){
								tcWeibos.add(tcWeibo);	
							}
			        	}
						if(tcWeibos!=null){
							isSucceed=true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, tcWeibos);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Posts a comment through TCNetUtil.httpPost2String; success is judged only by isError on the
	 * returned body.
	 */
	public void commentWeibo(final String comment,final String id,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
			boolean isSucceed=false;
			@Override
			protected Void doInBackground(Void... params) {
	        	final Map<String, Object> parameters = new HashMap<String, Object>();
	        	parameters.put("access_token",mAccessToken.getToken());
	        	parameters.put("comment",comment);
	        	parameters.put("id",id);
	        	final String result=TCNetUtil.httpPost2String(COMMENT_URL, parameters, false);
	            if(!isError(result)){
					isSucceed=true;
	            }
	            return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Loads a user profile by uid and reports a TCWeiboUser, or null with false when the body is
	 * an error or a required field is missing.
	 */
	public void getUserInfo(final String uid,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
			boolean isSucceed=false;
			TCWeiboUser tcUser=null;
			@Override
			protected Void doInBackground(Void... params) {
	        	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
	        	parameters.add(new BasicNameValuePair("uid",uid));
	        	final String result=TCNetUtil.httpGet2String(USER_INFO_RUL+"?"+URLEncodedUtils.format(parameters,"UTF-8"), 
	    				null, false);
	            if(!isError(result)){
	            	try {
						tcUser=getTCUser(new JSONObject(result));
						if(tcUser!=null){
							isSucceed=true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, tcUser);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fetches a user's timeline; an empty max_id or "0" means the first page, any other value asks
	 * for statuses up to that id.
	 */
	public void getUserWeibos(final String uid,final String max_id,final int count,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
			boolean isSucceed=false;
			ArrayList<TCWeibo> tcWeibos=null;
			@Override
			protected Void doInBackground(Void... params) {
	        	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        	parameters.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
	        	parameters.add(new BasicNameValuePair("uid",uid));
	        	if(!TextUtils.isEmpty(max_id) && !"0".equals(max_id)){
	        		parameters.add(new BasicNameValuePair("max_id",max_id));	        		
	        	}
	        	parameters.add(new BasicNameValuePair("count",""+count));	
	        	final String result=TCNetUtil.httpGet2String(USER_TIMELINE_RUL+"?"+URLEncodedUtils.format(parameters,"UTF-8"), 
	    				null, false);
	            if(!isError(result)){
	            	try {
						final JSONArray jsonArray=new JSONObject(result).getJSONArray("statuses");
						tcWeibos=new ArrayList<TCWeibo>();
						for(int i=0;i<jsonArray.length();i++){
							// when paging by max_id, the first item is the one already shown
							if(!(i==0 && !TextUtils.isEmpty(max_id) && !"0".equals(max_id))){
								final TCWeibo tcWeibo=getTcWeibo(jsonArray.getJSONObject(i));
								if(tcWeibo!=null){
									tcWeibos.add(tcWeibo);	
								}	
							}
			        	}
						if(tcWeibos!=null){
							isSucceed=true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus(isSucceed, tcWeibos);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Returns the signed-in user's screen name, from the field when cached, otherwise by loading
	 * the profile for the token's uid.
	 */
	public void getLoginUser(final Context context,final TCStatusListener tcStatusListener){
		if(userScreenName!=null){
			if(tcStatusListener!=null){
				tcStatusListener.onTCStatus(true, userScreenName);
			}
		}else{
				getUserInfo(mAccessToken.getUid(), new TCStatusListener() {
					@Override
					public void onTCStatus(boolean isSucceed, Object obj) {
						if(isSucceed && obj!=null){
							final TCWeiboUser user=(TCWeiboUser)obj;
							// The field is set before the listener fires, so calls made after this
							// point take the cached branch.
							userScreenName=user.screen_name;
							final SharedPreferences.Editor prefEdit=context.getSharedPreferences(WEIBO_INFO,Context.MODE_PRIVATE).edit();
							prefEdit.putString(USER_SCREEN_NAME, userScreenName);
							// commit writes synchronously on the main thread where this callback
							// runs, and the stored value is overwritten on every successful
							// lookup.
							prefEdit.commit();
							if(tcStatusListener!=null){
								tcStatusListener.onTCStatus(true, userScreenName);
							}
						}else if(tcStatusListener!=null){
							tcStatusListener.onTCStatus(false, null);
						}
					}
				});
		}
	}
	
	/**
	 * Reposts weiboId with optional text; is_comment is sent as its decimal string, and an empty
	 * or null status omits the field so the repost carries no added text.
	 */
	public void repostWeibo(final String weiboId,final String status,final int is_comment,final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>() {
            boolean isSucceed=false;
            @Override
            protected Void doInBackground(Void... params) {
            	final Map<String, Object> parameters = new HashMap<String, Object>();
            	parameters.put("access_token",mAccessToken.getToken());
            	parameters.put("uid",mAccessToken.getUid());
            	parameters.put("id", weiboId);
            	if(!TextUtils.isEmpty(status)){
            		parameters.put("status", status);	
            	}            	
            	parameters.put("is_comment", ""+is_comment);
            	final String result=TCNetUtil.httpPost2String(REPOST_RUL, 
    					parameters, false);
    			if(!isError(result)){
                    isSucceed=true;
    			}
	            return null;
	        }

			@Override
			protected void onPostExecute(Void result) {
				if(tcStatusListener!=null){
					tcStatusListener.onTCStatus( isSucceed, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
}
