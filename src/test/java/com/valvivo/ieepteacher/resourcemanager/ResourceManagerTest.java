/*
 * Checks the resource package life cycle that opening BrowserActivity sets off. Each opening asks
 * the server for the latest version, and the test polls ResourceManager.getResState to see which
 * step was reached. A newer version is downloaded and the web cache cleared on the first opening,
 * unpacked on the second, and left alone on the third once the versions match. The second test
 * calls handleResourceZip directly on a malformed zip and a missing zip and reads the failure
 * message from the listener.
 */
package com.valvivo.ieepteacher.resourcemanager;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The resource package: a newer version on the stand-in is downloaded when the browser opens, unpacked
 * the next time it opens, and the same version is left alone; the unzip guard against entries that
 * leave the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionIsDownloadedThenUnpackedSameVersionLeftAlone() throws Exception {
        Intent intent = new Intent(AppContext.getInstance(), BrowserActivity.class)
                .putExtra("url", AppConfig.MAIN_GATEWAY + "web/help");
        // The expected zip path is the package folder plus a name that carries version 1.0.
        File zip = new File(ResourceManager.DIR_RESOURCEZIP + "MQKT1.0.zip");
        File cached = new File(AppConfig.DIR_WEB_CACHE_H5, "old.html");
        cached.getParentFile().mkdirs();
        // An empty file in the web cache shows whether the cache is cleared when a newer package
        // is downloaded.
        cached.createNewFile();

        // local 0, stand-in 1.0: the web cache is cleared and the zip downloaded and recorded
        Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        // The first opening stops after the download: the state becomes STATE_LAST_DOWNLOAD and
        // the recorded version is 1.0.
        TestSupport.waitFor(() -> ResourceManager.getResState() == ResourceManager.STATE_LAST_DOWNLOAD);
        assertEquals(1.0f, ResourceManager.getCurrentVersion(), 0f);
        assertTrue(zip.length() > 0);
        assertFalse(cached.exists());

        // the next opening unpacks it into resource/
        Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        // The second opening unpacks the downloaded zip, after which the index file names that
        // zip.
        TestSupport.waitFor(() -> ResourceManager.getResState() == ResourceManager.STATE_LAST_DONE);
        String index = new String(Files.readAllBytes(new File(ResourceManager.DIR_RESOURCE_INDEX).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(index.contains("res/MQKT1.0.zip"));

        // same version: asked, nothing fetched
        AtomicInteger versionAsked = new AtomicInteger();
        AtomicInteger resourceAsked = new AtomicInteger();
        JsonObject resource = server.section("main").getAsJsonObject("resource");
        // Both handlers answer with the same resource the server already served, so the versions
        // match; incrementAndGet() > 0 is always true, so they always answer and only count the
        // calls.
        server.on("main/lastversion", req -> versionAsked.incrementAndGet() > 0 ? resource : null);
        server.on("main/lastresource", req -> resourceAsked.incrementAndGet() > 0 ? resource : null);
        // With the zip deleted, any fetch would recreate it, which the test checks for afterwards.
        zip.delete();
        Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        TestSupport.waitFor(() -> versionAsked.get() > 0);
        // After the version request, the test waits one more second to give any fetch time to
        // happen before checking that none did.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, resourceAsked.get());
        assertFalse(zip.exists());
        assertEquals(ResourceManager.STATE_LAST_DONE, ResourceManager.getResState());
    }

    @Test
    public void unzipRefusesEntriesLeavingTheFolderAndMissingZips() throws Exception {
        File bad = new File(AppContext.getInstance().getCacheDir(), "bad.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad));
        out.putNextEntry(new ZipEntry("../escaped.html"));
        out.write("x".getBytes(StandardCharsets.UTF_8));
        out.close();

        assertEquals("解压失败,请清理空间后再尝试", unzipFailure(bad.getPath()));
        assertFalse(new File(ResourceManager.DIR_RESOURCE, "escaped.html").exists());
        assertEquals("zip文件不存在", unzipFailure(bad.getPath() + ".none"));
    }

    /**
     * Returns the first message any callback reports; onReady stores "ready", so an unzip that
     * succeeds shows up as a wrong message instead of a timeout.
     */
    private static String unzipFailure(String path) {
        AtomicReference<String> failure = new AtomicReference<>();
        ResourceManager.getInstance().handleResourceZip(path, new OnHandleResourceZipListener() {
            @Override
            public void onReady(String msg, Object object) {
                failure.set("ready");
            }

            @Override
            public void onUnZipFailed(String msg, Object object) {
                failure.set(msg);
            }

            @Override
            public void onCopyFailed(String msg, Object object) {
                failure.set(msg);
            }
        });
        TestSupport.waitFor(() -> failure.get() != null);
        return failure.get();
    }
}
