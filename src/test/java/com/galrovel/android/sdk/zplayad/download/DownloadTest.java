package com.galrovel.android.sdk.zplayad.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.galrovel.android.sdk.zplayad.HostTest;
import com.galrovel.android.sdk.zplayad.util.db.DownloadDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

public class DownloadTest extends HostTest {

    private DownloadManager dm() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void download(int versionCode) {
        DownloadUtils ad = new DownloadUtils();
        ad.setAdId("ad-download");
        ad.setAppPackage("com.example.game");
        ad.setAppName("Example Game");
        ad.setVersionCode(versionCode);
        ad.setDownloadUrl("http://ads.example/apk/example-game.apk");
        ad.setDisplayTrackerUrl("http://ads.example/track/display");
        ad.setClickTrackerUrl("http://ads.example/track/click");
        DownloadUtils.startAppDownload(activity, ad);
    }

    private List<Map<String, String>> rows() {
        return DownloadDb.getDownloadingList(app);
    }

    @Test
    public void installedSameOrNewerVersionIsNotDownloaded() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        // Version 3 is installed. download(3) is refused because the version is equal, and
        // download(4) is enqueued because it is newer.
        installed.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(installed);
        download(3);
        assertEquals(0, shadowOf(dm()).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("最新版本"));
        download(4);
        assertEquals(1, shadowOf(dm()).getRequestCount());
    }

    @Test
    public void downloadInProgressIsNotEnqueuedTwice() {
        download(3);
        // While a row is downloading, a second call makes no request and shows a toast. The single
        // row keeps both tracker URLs.
        download(3);
        assertEquals(1, shadowOf(dm()).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("正在下载中"));
        assertEquals(1, rows().size());
        assertEquals("http://ads.example/track/display", rows().get(0).get("displayTrackerUrl"));
        assertEquals("http://ads.example/track/click", rows().get(0).get("clickTrackerUrl"));
    }

    @Test
    public void failedOrRemovedDownloadIsDroppedAndEnqueuedAgain() {
        download(3);
        // A failed download loses its row and is enqueued again. Request ids start at 0, so the
        // new row holds id 1.
        shadowOf(shadowOf(dm()).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        download(3);
        assertEquals(2, shadowOf(dm()).getRequestCount());
        assertEquals(1, rows().size());
        assertEquals("1", rows().get(0).get("downloadID"));
        // A download removed from DownloadManager is replaced the same way, now with id 2.
        dm().remove(1);
        download(3);
        assertEquals(1, rows().size());
        assertEquals("2", rows().get(0).get("downloadID"));
    }

    @Test
    public void completeApkOnStorageIsNotDownloadedAgain() throws Exception {
        // The APK is looked for as package_versionCode.apk in this folder.
        File apk = new File(Environment.getExternalStorageDirectory(), ".galrovel/galrovelAD/apk/com.example.game_3.apk");
        apk.getParentFile().mkdirs();
        // Two bytes do not make a valid APK, so the file is deleted and downloaded again.
        Files.write(apk.toPath(), new byte[] { 1, 2 }); // broken: deleted and downloaded again
        download(3);
        assertEquals(1, shadowOf(dm()).getRequestCount());
        assertFalse(apk.exists());
        // The row is cleared so that the next call finds only the file.
        DownloadDb.deleteDownloading(app, rows().get(0).get("id"));
        // A valid APK is already on storage: no request is made, and the download goes to the
        // waiting-install table.
        Files.copy(new File("target/android/zplayad.apk").toPath(), apk.toPath());
        download(3);
        assertEquals(1, shadowOf(dm()).getRequestCount());
        assertTrue(rows().isEmpty()); // gone to the waiting-install table
    }

    @Test
    public void finishedDownloadIsReportedAndWaitsForInstall() throws Exception {
        download(3);
        DownloadManager.Request request = shadowOf(dm()).getRequest(0);
        File apk = new File(shadowOf(request).getDestination().getPath());
        Files.copy(new File("target/android/zplayad.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 matches the first request enqueued above.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        runUntil(() -> received("/ad/ssp/1.0/event", "\"eventType\":4", "\"adId\":\"ad-download\"")
                && received("/ad/ssp/1.0/stat", "\"event\":\"downloaded\"", "\"adId\":\"ad-download\""));
        // On completion the row leaves the downloading table.
        assertTrue(rows().isEmpty());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("galrovel_download.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor row = db.rawQuery("SELECT filePath, packageName, displayTrackerUrl FROM waiting_install", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(apk.getPath(), row.getString(0));
            // The stored package name is read from the APK file itself, not from the ad's
            // appPackage.
            assertEquals("com.galrovel.android.sdk.zplayad", row.getString(1));
            assertEquals("http://ads.example/track/display", row.getString(2));
            assertEquals(1, row.getCount());
        }
    }
}
