package app.metro;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * The app's server API. All services share one Retrofit on the base URL of R.string.api_base_url;
 * callbacks run on the main thread.
 */
public final class ApiClient {

    public interface Api {
        /** Signed favourite sync; the reply carries "errcode". */
        @FormUrlEncoded
        @POST("apis/duoqu/v2/favorites")
        Call<JsonObject> request(@FieldMap Map<String, Object> params);

        /** XML list of app versions. */
        @GET("static/uploads/metro/versions")
        Call<ResponseBody> getVersionManifest();

        /** Route and station corrections; the reply is {"issues":{"status":"OK"}}. */
        @FormUrlEncoded
        @POST("restsvcs/issue")
        Call<String> reportIssue(@FieldMap Map<String, Object> params);
    }

    public interface IssueService {
        /** Feedback; the reply is {"issues":{"status":"OK"}}. */
        @FormUrlEncoded
        @POST("restsvcs/advice")
        Call<String> submitIssue(@FieldMap Map<String, Object> params);

        /** The picture of the feedback sent with requestKey. */
        @POST("restsvcs/advice/{key}/image")
        Call<String> uploadIssueImage(@Path("key") String key, @Body RequestBody image);
    }

    public interface HeadlineService {
        @GET("businesssvcs/localHeadLineList/cityId/{cityId}/modified/{modified}")
        Call<JsonObject> getLocalHeadlines(@Path("cityId") int cityId, @Path("modified") int modified);
    }

    public interface DownloadApi {
        /** A city's zip, from byte offset on. */
        @Streaming
        @GET("restsvcs/metrozip/{name}")
        Call<ResponseBody> downloadZip(@Path("name") String name, @Query("offset") long offset);
    }

    public interface MetroApi {
        /** Sends the local timestamps ({"type":"timestamp"}); the reply is the server's metro list. */
        @FormUrlEncoded
        @POST("restsvcs/metrolist")
        Call<String> postMetroList(@Field("key") String deviceKey, @Field("metros") String metros);
    }

    private static Retrofit retrofit;

    /** A Retrofit on the given base URL that answers on the main thread. */
    public static Retrofit create(String baseUrl) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(handler::post)
                .build();
    }

    private static synchronized Retrofit retrofit() {
        if (retrofit == null) {
            retrofit = create(CMApplication.getInstance().getString(R.string.api_base_url));
        }
        return retrofit;
    }

    public static Api getInstance() {
        return retrofit().create(Api.class);
    }

    public static IssueService getService() {
        return retrofit().create(IssueService.class);
    }

    public static HeadlineService getHeadlineService() {
        return retrofit().create(HeadlineService.class);
    }

    public static DownloadApi getDownloadApi() {
        return retrofit().create(DownloadApi.class);
    }

    public static MetroApi getMetroApi() {
        return retrofit().create(MetroApi.class);
    }
}
