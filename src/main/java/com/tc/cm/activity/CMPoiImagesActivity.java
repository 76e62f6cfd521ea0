/*
 * Shows a swipeable pager of POI photos, passed in as a JSON array string under the "poiImages"
 * intent extra. Each entry is an array whose index 0 is a caption and index 1 an image URL.
 * onCreate wraps the array in an object under "images" and builds one ImageView per entry.
 * PoiImagesPagerAdapter then fills each view through AsyncImageLoader as its page is instantiated.
 * Scrolling updates the caption and an "n/total" counter. Tapping any image toggles the footer bar
 * between hidden and half transparent.
 */
package com.tc.cm.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.cm.CMActivity;
import com.tc.cm.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMPoiImagesActivity extends CMActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
  private ViewPager mViewPager;
  private ImageView[] mImageViews;
  JSONObject dataJsonObject;
  TextView descTextView,    pageTextView;
  LinearLayout footerBar;
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_poi_images);
      getTCActionBar().setTitle("照片");
      getTCActionBar().setLeftJustBack();
      descTextView = (TextView) findViewById(R.id.desc_textView);
      pageTextView = (TextView) findViewById(R.id.page_textView);
      footerBar =  (LinearLayout)findViewById(R.id.poi_images_footer_bar);
      
      try {
          // Wrapping the array as an object lets later code read it back by the "images" key; the
          // extra must therefore be a JSON array literal.
          dataJsonObject = new JSONObject("{images:" + getIntent().getStringExtra("poiImages") + "}");
       } catch (JSONException e) {
          e.printStackTrace();
      }
      
      
      mViewPager = (ViewPager) findViewById(R.id.viewpager);
        
      try {
         // One view per entry; the views are created once here and reused by the adapter for the
         // same position.
         mImageViews = new ImageView[dataJsonObject.getJSONArray("images").length()];
     } catch (JSONException e) {
         e.printStackTrace();
     }
      
      for (int i = 0; i < mImageViews.length; i++) {

          ImageView imageView = new ImageView(this);
          // Every image shares the activity as its click listener, so any tap reaches onClick
          // below.
          imageView.setOnClickListener( this);
          mImageViews[i] = imageView;

      }
      PoiImagesPagerAdapter mPagerAdapter = new PoiImagesPagerAdapter();
      mViewPager.setOnPageChangeListener(this);
      mViewPager.setAdapter(mPagerAdapter);
  }



  
    
@Override
public void onPageScrollStateChanged(int state) {
    
}



@Override
public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    
    try {
        // Caption comes from index 0 of the entry at the reported position, and the counter is
        // one-based; e.g. position 2 of 5 entries shows "3/5".
        descTextView.setText(((JSONArray)dataJsonObject.getJSONArray("images").get(position)).getString(0));
        pageTextView.setText((position+1)+"/"+ dataJsonObject.getJSONArray("images").length());
    } catch (JSONException e) {
        e.printStackTrace();
    }  

    
}



@Override
public void onPageSelected(int position) {
    
}



/**
 * Caches drawables by URL behind SoftReferences, so the memory can be reclaimed. Every map access
 * is synchronized on imageCache because the download thread writes to it.
 */
static class AsyncImageLoader { 
      
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>(); 
      
    /**
     * A live cached drawable is passed to the callback and also returned at once. Otherwise a
     * thread downloads the image, caches it and posts it to a Handler, whose callback runs on the
     * caller's thread; in that case the method returns null. A failed download caches a reference
     * whose get() is null, so the next call downloads again.
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        synchronized (imageCache) {
          if (imageCache.containsKey(imageUrl)) { 
            SoftReference<Drawable> softReference = imageCache.get(imageUrl); 
            Drawable drawable = softReference.get(); 
            if (drawable != null) { 
              imageCallback.imageLoaded(drawable, imageUrl); 
              return drawable; 
            } 
        } 
        }
        final Handler handler = new Handler() { 
            @Override 
            public void handleMessage(Message message) { 
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl); 
            } 
        }; 
        new Thread() { 
            @Override 
            public void run() { 
                  Drawable drawable = loadImageFromUrl(imageUrl); 
                  synchronized (imageCache) {
                      imageCache.put(imageUrl, new SoftReference<Drawable>(drawable)); 
                  }
                Message message = handler.obtainMessage(0, drawable); 
                handler.sendMessage(message); 
            } 
        }.start(); 
        return null; 
    } 
      
    /**
     * Blocking GET with a 15-second connection timeout. Only a 200 response is decoded; any other
     * status or an I/O error yields null. The stream is closed and the client's connection manager
     * is shut down on every path.
     */
    public Drawable loadImageFromUrl(String url) { 
        Drawable drawable = null; 
        HttpClient client = new DefaultHttpClient(); 
         try { 
             client.getParams().setParameter("http.connection.timeout",15000); 
             HttpGet get = new HttpGet(url); 
             HttpResponse response = client.execute(get); 
             if(response.getStatusLine().getStatusCode() == 200) { 
                 HttpEntity entity = response.getEntity(); 
                 InputStream in = entity.getContent();
                 try {
                     drawable = Drawable.createFromStream(in, "src"); 
                 } finally {
                     in.close();
                 }
             } 
        } catch (ClientProtocolException e) { 
             e.printStackTrace(); 
         } catch (IOException e) { 
             e.printStackTrace(); 
         } finally {
             client.getConnectionManager().shutdown();
         }
        return drawable; 
    } 
      
    public interface ImageCallback { 
        public void imageLoaded(Drawable imageDrawable, String imageUrl); 
    } 
      
    public void clearCache(){ 
        synchronized (imageCache) {
            if(imageCache.size() > 0) 
                imageCache.clear(); 
        }
    } 
} 


public class PoiImagesPagerAdapter extends PagerAdapter {

    private AsyncImageLoader    asyncImageLoader = new AsyncImageLoader();

   /**
    * Page count equals the number of ImageViews built in onCreate.
    */
   public int getCount() {
       return mImageViews.length;
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
       // Pages are the ImageViews themselves, so instantiateItem returns the view as its key.
       return view == object;
   }

   @Override
   public void destroyItem(View container, int position, Object object) {
       ((ViewPager)container).removeView(mImageViews[position]);
   }

   /**
    * Requests the URL at index 1 of this entry. The callback later sets the loaded image on the
    * same view. Meanwhile the immediate return, a cached drawable or null, is set now, replacing
    * whatever the reused view showed before.
    */
   @Override
   public Object instantiateItem(View container, final int position) {

       Drawable drawable = null;
       try {
          drawable = asyncImageLoader.loadDrawable(((JSONArray)dataJsonObject.getJSONArray("images").get(position)).getString(1), new AsyncImageLoader.ImageCallback() {
                          public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                             mImageViews[position].setImageDrawable(imageDrawable);
                          }
          });
      } catch (JSONException e) {
          e.printStackTrace();
      }
       mImageViews[position].setImageDrawable(drawable);   
       ((ViewPager)container).addView(mImageViews[position], 0);
       return mImageViews[position];
   }

}



/**
 * Compares alpha with exactly 0.5f. A bar at half opacity fades out over 250 ms; any other alpha,
 * including fully hidden or partway through an animation, fades to 0.5f.
 */
public void onClick(View v) {
    if(footerBar.getAlpha() == 0.5f)
        footerBar.animate().alpha(0).setDuration(250);
    else
        footerBar.animate().alpha(0.5f).setDuration(250);
}



  
}
