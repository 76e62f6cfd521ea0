package com.tc.cm.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tc.cm.CMApplication;
import com.tc.cm.data.MetroInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** Only entries inside <extFiles>/<id>/ are unpacked: not "..", not a sibling folder named alike, not __MACOSX. */
    @Test
    public void unzipWritesNothingOutsideTheCityFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"Metro.sqlite", "images/1.png", "../escaped.txt", "../2x/sibling.txt", "__MACOSX/._Metro.sqlite"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        StubServer server = new StubServer().start();
        server.handle("/restsvcs/metrozip/Evil", request -> new StubServer.Reply(200, "application/zip", bytes.toByteArray()));
        MetroInfo metro = new MetroInfo();
        metro.setType(2);
        metro.setName("Evil");
        metro.setEnglishName("Evil");
        metro.setTimestamp(5);
        try {
            assertTrue(new DownloadService.DownloadTask(metro, null).download());
        } finally {
            server.stop();
        }

        String files = CMApplication.getInstance().getExternalFilesPath();
        assertTrue(new File(files + "2/Metro.sqlite").isFile());
        assertTrue(new File(files + "2/images/1.png").isFile());
        assertFalse(new File(files + "escaped.txt").exists());
        assertFalse(new File(files + "2x/sibling.txt").exists());
        assertFalse(new File(files + "2/__MACOSX").exists());
    }
}
