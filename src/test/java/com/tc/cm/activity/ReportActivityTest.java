package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import run.AppDriver;
import stubserver.StubServer;

/** Feedback (意见和建议): text, contact and a picked screenshot sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity();

    /** In 青湾, the feedback screen opened as the map screen's drawer opens it. */
    private static AppDriver feedback() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, ReportActivity.class));
        return driver;
    }

    private List<StubServer.Request> sent(String path) {
        synchronized (rule.server.requests) {
            return rule.server.requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
        }
    }

    /** The images the app keeps in its cache until they are sent. */
    private static List<String> cachedImages() {
        String[] names = new File(CMApplication.getInstance().getExternalCachePath()).list();
        return names == null ? Arrays.asList() : Arrays.stream(names).filter(n -> n.endsWith(".png")).collect(Collectors.toList());
    }

    @Test
    public void feedbackWithAContactReachesTheServerAndIsThanked() {
        AppDriver driver = feedback();
        driver.type("@edit_advice", "换乘通道的指示牌不清楚");
        driver.type("@edit_contact", "rider@example.com");
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正")));

        StubServer.Request report = sent("/restsvcs/advice").get(0);
        assertEquals("换乘通道的指示牌不清楚", report.param("advice"));
        assertEquals("rider@example.com", report.param("contact"));
        assertEquals("2", report.param("cityId"));
        assertEquals("1735689600", report.param("packageVersion"));
        assertEquals("0", report.param("withImage"));
        assertFalse(driver.texts().contains("[edit_advice] 换乘通道的指示牌不清楚")); // the form is cleared
    }

    /** The gallery's answer to a pick: a content:// picture whose _data column is its file. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {new File("src/main/res/drawable/popup_message.png").getAbsolutePath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedImageIsUploadedUnderTheReportsRequestKey() {
        Robolectric.setupContentProvider(Gallery.class, "media");
        AppDriver driver = feedback();
        driver.click("上传截图");
        assertEquals(Intent.ACTION_PICK, driver.outside.get(driver.outside.size() - 1).getAction());
        driver.answer(new Intent().setData(Uri.parse("content://media/external/images/media/31")));
        assertTrue(driver.texts().contains("[button_upload_image] popup_message.png"));

        driver.type("@edit_advice_proposal", "增加出口照片");
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("截图发送成功")));
        assertEquals("popup_message.png", sent("/restsvcs/advice").get(0).param("requestKey"));
        assertEquals("1", sent("/restsvcs/advice").get(0).param("withImage"));
        assertTrue(sent("/restsvcs/advice/popup_message.png/image").get(0).body.length > 0);
        assertEquals(Arrays.asList(), cachedImages()); // the sent copy is deleted
        assertTrue(driver.texts().contains("[button_upload_image] 上传截图"));
    }

    @Test
    public void anEmptyImageIsRefusedByTheServerAndItsCopyKept() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture in an empty file
        File empty = File.createTempFile("blank", ".png");
        empty.deleteOnExit();
        AppDriver driver = feedback();
        driver.click("上传截图");
        driver.answer(new Intent().setData(Uri.fromFile(empty)));
        driver.type("@edit_advice", "截图是空的");
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("截图发送失败")));
        assertEquals("反馈已发送，感谢您的建议，我们会尽快核对纠正", driver.toasts.get(0)); // the report itself was taken
        assertEquals(1, cachedImages().size());
        assertTrue(driver.texts().contains("[button_upload_image] 上传截图"));
    }

    @Test
    public void anEmptyMessageIsStoppedBeforeAnythingIsSent() {
        AppDriver driver = feedback();
        driver.type("@edit_contact", "rider@example.com");
        driver.click("发送");
        assertTrue(driver.texts().contains("[alertTitle] 内容为空"));
        driver.settle(500);
        assertEquals(0, sent("/restsvcs/advice").size());
    }
}
