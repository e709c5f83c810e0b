package com.galrovel.android.sdk.zplayad.module.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galrovel.android.sdk.zplayad.download.DownloadUtils;
import com.galrovel.android.sdk.zplayad.util.Logger;

/**
 * 类名称：DownloadCompleteReceiver<br>
 * 类描述：系统下载完成时，找到下载文件的路径，进入下载完成的处理流程
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
		try {
			// An empty cursor (unknown id) and any status other than successful both just log and
			// return.
			if (!c.moveToFirst()
					|| c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
				Logger.log("DownloadHandler", "下载未成功完成：" + downloadId);
				return;
			}
			String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			// The id goes in as a string because DownloadDb keeps downloadID as TEXT.
			DownloadUtils.handleDownloadFinished(context, String.valueOf(downloadId), Uri.parse(localUri).getPath(), true);
		} finally {
			// Closed on every path, including the early return.
			c.close();
		}
	}
}
