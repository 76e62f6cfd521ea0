package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Small helpers shared by the screens: distances, formatting, request signing, view captures.
 */
public final class AppUtils {

    /** Key appended to the signed parameters; the real one is not in the tree. */
    public static final String SIGN_KEY = "YOUR_APP_KEY";

    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The app's channel tag: package and version, e.g. "com.tc.cm/4.2.31". */
    public static String getUserAgent(Context context) {
        try {
            return context.getPackageName() + "/"
                    + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageName();
        }
    }

    /** 16 random letters and digits, used as a request nonce. */
    public static String randomString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    /**
     * The "sign" value for a request: upper-case MD5 of the non-empty parameters sorted by name,
     * joined as k=v&amp;..., followed by &amp;key=SIGN_KEY.
     */
    public static String buildSignedQuery(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(params).entrySet()) {
            if (e.getValue() == null || "sign".equals(e.getKey()) || e.getValue().toString().isEmpty()) continue;
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(SIGN_KEY);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Metres below 1000, else kilometres with one decimal: 800 gives "800m", 1450 gives "1.5km". */
    public static String formatDistance(double meters) {
        return meters < 1000 ? Math.round(meters) + "m" : new DecimalFormat("0.#").format(meters / 1000) + "km";
    }

    /**
     * Draws the view into a bitmap on a white background. With fullHeight the view is first laid
     * out at its whole content height (a list with all its rows), then laid out again as it was.
     */
    public static Bitmap captureView(View view, boolean fullHeight) {
        int width = view.getWidth(), height = view.getHeight();
        if (fullHeight) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
            view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
        }
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        if (fullHeight) view.requestLayout();
        return bitmap;
    }

    /** The two bitmaps one above the other, as wide as the wider one. */
    public static Bitmap concatBitmapsVertically(Bitmap top, Bitmap bottom) {
        if (bottom == null) return top;
        Bitmap result = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
                top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return result;
    }
}
