/*
 * Holds one parsed ad and provides the static helpers that download and install the app it
 * promotes, plus small UI, reflection and device utilities. fromJson fills an instance, and
 * startAppDownload takes that instance as its descriptor. startAppDownload checks the installed
 * version, external storage and the local download table (DownloadDb) against the system
 * DownloadManager. It then stops, reuses a complete APK already on disk, or hands off to
 * enqueueDownload, which queues the system download, reports a start event and records a row.
 * handleDownloadFinished later finds that row by download ID, checks the APK, removes the row,
 * optionally reports completion, records a waiting-install row and opens the installer. The shared
 * state is the DownloadDb tables plus the APK directory on external storage, where every file is
 * named package_versionCode.apk.
 */
package com.galrovel.android.sdk.zplayad.download;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.db.DownloadDb;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;
import com.galrovel.android.sdk.zplayad.util.location.LocationProvider;
import com.galrovel.android.sdk.zplayad.util.track.AdTracker;
import com.galrovel.android.sdk.zplayad.entity.AdEventEntity;
import com.galrovel.android.sdk.zplayad.module.service.ADEventReport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Each instance carries the fields of one ad response (see fromJson), and the static download
 * methods read package, version, URL and tracking data from such an instance.
 */
public class DownloadUtils {
	
	/**
	 * 是否竖屏
	 * @param context context
	 * @return 0 [横屏] 1 [竖屏] 
	 */
	public static int isPortrait(Context context){
		final int orientation = context.getResources().getConfiguration().orientation;
		// Only ORIENTATION_LANDSCAPE gives 0, so portrait, square and undefined orientations all
		// report 1.
		return Configuration.ORIENTATION_LANDSCAPE == orientation ? 0 : 1;
	}
	
	/**
	 * dp 转成 px
	 */
	public static int dpToPx(Context context, int dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for positive values: 3dp at density
		// 2.625 is 7.875, plus 0.5 is 8.375, so the result is 8 instead of the truncated 7.
		return (int)(dp * scale + 0.5f);
	}
	
	/**
	 * 创建一个dialog（透明背景）
	 * @param activity Activity
	 * @return dialog
	 */
	public static Dialog createTranslucentDialog(Activity activity){
		Dialog mDialog;
		// The host window's FLAG_FULLSCREEN bit selects between the two translucent themes, so the
		// dialog matches whether the activity shows the status bar.
		boolean isFullScreen = (activity.getWindow().getAttributes().flags 
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		
		if(isFullScreen){
			mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}else{
			mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		}
		// Only outside touches are blocked here; the back key can still cancel the dialog.
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;
	}
	
	/**
	 * 加载assets文件目录下的图片并转化为Drawable
	 * @param drawableName
	 * @param context
	 * @return Drawable
	 */
	public static Drawable loadAssetDrawable(String drawableName, Context context) {
		Drawable mDrawable = null;
		try {
			// The caller passes the name without extension and ".png" is appended. A missing asset
			// raises IOException, which is caught, so the method returns null.
			InputStream in = context.getAssets().open(drawableName + ".png");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A nine-patch chunk exists only when the PNG carries compiled nine-patch data; any
			// other image falls through to a plain BitmapDrawable.
			byte[] chunk = bitmap.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(chunk)) {
				// The empty Rect gives the nine-patch zero padding.
				mDrawable = new NinePatchDrawable(context.getResources(),
						bitmap, chunk, new Rect(), null);
			} else {
				mDrawable = new BitmapDrawable(context.getResources(), bitmap);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDrawable;
	}
	
	/**
	 * Returns the method's result, or null when no public method has that name, when the method
	 * returns void, or when any reflection step fails. Failures are only logged.
	 */
	public static Object invokeMethod(Object target,String methodName,Class[] paraTypes,Object[] params){
		Object resultBack=null;
		// The name check ignores parameter types, so getMethod below still needs paraTypes to
		// match exactly. The target is dereferenced outside the try block, so a null target is not
		// caught.
		if(hasDeclaredMethod(target.getClass(), methodName)){
			try {
				Method method=target.getClass().getMethod(methodName, paraTypes);
				resultBack=method.invoke(target, params);
			} catch (Exception e) {
				Log.e("gmAnalyticsTracker", "[ERROR] can not invoke: " + methodName+e.getMessage());
			}
		}
		return resultBack;
	}
	
	public static Object invokeStaticMethod(String clazs,String methodName,Class[] paraTypes,Object[] params){
		Object resultBack=null;
		try {
			// A class name that cannot be loaded is caught by the same handler as other failures,
			// and null is returned.
			Class<?> mclaz=Class.forName(clazs);
			if(hasDeclaredMethod(mclaz, methodName)){
				Method method=mclaz.getMethod(methodName, paraTypes);
				// The class object is passed as the receiver; Method.invoke ignores the receiver
				// for static methods.
				resultBack=method.invoke(mclaz, params);
			}
		} catch (Exception e) {
			Log.e("gmAnalyticsTracker", "[ERROR] can not invoke: " + methodName+e.getMessage());
		}
		return resultBack;
	}
	
	/**
	 * 开启应用下载
	 * @param activity Activity
	 * @param data 广告内容
	 */
	public static void startAppDownload(final Activity activity, DownloadUtils data){
		// The loop below repeats every check from the start whenever it deletes a stale download
		// row. It ends through return (nothing to do) or through break (the URL is not being
		// tracked).
		String appPackage;
		int versionCode;
		String appName;
		// 失效的下载记录被删除后，从头重新检查
		while (true) {
			appPackage = data.getAppPackage();
			// A missing package name is replaced by the current millisecond count and written back
			// into data, so the file name built later here and in enqueueDownload uses the same
			// value.
			if(appPackage == null || "".equals(appPackage)){
				appPackage = String.valueOf(System.currentTimeMillis());
				data.setAppPackage(appPackage);
			}
			
			versionCode = data.getVersionCode();
			appName = data.getAppName();
			String downloadUrl = data.getDownloadUrl();
			Logger.log("DownloadHandler", "下载地址为" + downloadUrl);
			
			appPackage = appPackage.trim();
			// The trimmed copy is used here and for the file name below, while data itself keeps
			// the untrimmed value.
			int currentVersion = getAppVersionCode(activity, appPackage);
			Logger.log("DownloadHandler", "当前已经安装的包：[" + appPackage
					+ "]的版本号是：" + currentVersion);
			Logger.log("DownloadHandler", "versionCode=" + versionCode);
			
			
			// getAppVersionCode returns -1 for an app that is not installed, so any non-negative
			// ad version proceeds. With version 12 installed and an ad version of 12, the method
			// stops; with nothing installed, -1 < 12 and it continues.
			if (currentVersion >= versionCode) {
				Logger.log("DownloadHandler",
						"当前已经安装的包的版本号不小于准备下载的包，那么不进行下载...");
				Toast.makeText(activity, "您已经安装[" + appName + "]的最新版本，不进行下载...",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				Logger.log("DownloadHandler", "当前要下载的包版本号更高，比已经安装于设备上的包");
				// The APK is written under external storage, so the method stops unless the
				// storage is mounted.
				if(!android.os.Environment.getExternalStorageState().equals(
		                android.os.Environment.MEDIA_MOUNTED)){
					Toast.makeText(activity, "没有可用sd卡，下载失败...", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			//检查该应用是否正在下载中
			boolean isDownload = DownloadDb.containsDownloadUrl(activity, data.getDownloadUrl());
			// When no row exists for this URL, nothing is in progress, and control leaves the loop
			// to check for a finished file on disk.
			if(!isDownload){
				break;
			}
			Logger.log("DownloadHandler", "广告下载列表中发现该项，下面开始检查是否真的正在下载...");
			List<Map<String, String>> downloadList = DownloadDb.getDownloadingList(activity);
			String downloadIdString = null;
			String rowId = null;
			// The first row whose URL matches supplies the system download ID and the local row
			// ID. If none matches, both stay null, the system check is skipped and the item is
			// treated as still downloading.
			for (Map<String, String> downloadItem : downloadList) {
				String downloadUrlInList = downloadItem.get("downloadUrl");
				if(downloadUrl.equals(downloadUrlInList)){
					downloadIdString = downloadItem.get("downloadID");
					rowId = downloadItem.get("id");
					break;
				}
			}
			
			// When the ID is null or empty, control goes straight to the "still downloading" toast
			// below.
			if(downloadIdString != null && !"".equals(downloadIdString)){
				DownloadManager dm = (DownloadManager) activity
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				// parseLong needs a numeric ID. Both writers in this class store numbers: the
				// enqueue ID, or a millisecond count.
				query.setFilterById(Long.parseLong(downloadIdString));
				Cursor c = dm.query(query);
				// An empty cursor means the system no longer knows this download. The local row is
				// deleted, and the next pass re-runs all checks.
				if(!c.moveToFirst()){
					c.close();
					//用户删除了下载表中的项
					Logger.log("DownloadHandler", "系统当前下载列表中未发现该项，确定为未下载!!!");
					DownloadDb.deleteDownloading(activity, rowId);
					continue;
				}
				Logger.log("DownloadHandler", "系统当前下载列表中发现该项，查看状态");
				String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				c.close();
				
				Logger.log("DownloadHandler", "下载状态为：" + "<desc>=" + desc + ";<status>=" + status);
				
				// Only STATUS_FAILED leads to a retry. Pending, running, paused and successful
				// downloads fall to the default case and are reported as in progress.
				switch(status){
				case DownloadManager.STATUS_FAILED:
					//下载失败，删除该记录后重新检查
					DownloadDb.deleteDownloading(activity, rowId);
					continue;
				default:
					break;
				}
			}
			// Reached when no system ID was found or the status is not failed; the user is told to
			// wait and nothing is queued.
			Logger.log("DownloadHandler", "当前下载项已经处于下载中...");
			Toast.makeText(activity, appName + "正在下载中，请稍候...", Toast.LENGTH_SHORT).show();
			return;
		}
		Logger.log("DownloadHandler", "当前下载项未处于下载中，（下载项已下载地址作为标示）");
		Logger.log("DownloadHandler", "检查是否有已经下载完毕的安装包...");
		// The same directory string is built in handleDownloadFinished and enqueueDownload.
		// Package "com.example.app" at version 7 maps to com.example.app_7.apk there.
		String path = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/.galrovel/galrovelAD/apk/";
		File file = new File(path);
		file = new File(file, appPackage + "_" + versionCode + ".apk");
		// The file name comes from ad data. A package such as "../x" would resolve outside the APK
		// directory, so isInsideDir fails and the download is refused.
		if(!isInsideDir(new File(path), file)){
			Logger.log("DownloadHandler", "包名不合法，不进行下载...");
			Toast.makeText(activity, "下载[" + appName + "]失败", Toast.LENGTH_SHORT).show();
			return;
		}
		if(file.exists()){
			Logger.log("DownloadHandler", "存在该包:" + file.getAbsolutePath());
			Logger.log("DownloadHandler", "检查该包是否下载完整...");
			// getArchiveInfo returns null for a file that cannot be parsed as an APK, which is how
			// a partial download is told apart from a complete one.
			PackageInfo packageInfo = getArchiveInfo(activity, file.getAbsolutePath());
			if(packageInfo == null){
				Logger.log("DownloadHandler", "该包下载不完整，那么删除该不完整的包，然后重新进行下载...");
				/*
				 * 该包下载不完整，那么删除该不完整的包，然后重新进行下载...
				 */
				if(file.delete()){
					Logger.log("DownloadHandler", "破损包删除完成，开始重新进行下载...");
					enqueueDownload(activity, data);
				}else{
					Logger.log("DownloadHandler", "破损包删除失败，不进行下载...");
					Toast.makeText(activity, "下载[" + appName + "]失败", Toast.LENGTH_SHORT).show();
				}
			}else{
				Logger.log("DownloadHandler", "该包下载完整，那么进入到下载完成的处理流程，由于没有在‘当前正在下载’表中找到该下载项，所以将该项添加到‘当前正在下载’表中，然后进入到下载完成处理流程中...");
				/*
				 * 该包下载完整，那么进入到下载完成的处理流程，由于没有在‘当前正在下载’表中找到该下载项，所以将该项添加到‘当前正在下载’表中，
				 * 然后进入到下载完成处理流程中...
				 */
				
				String downloadID = String.valueOf(System.currentTimeMillis());
				// No system download exists for this file, so the row gets a millisecond-based ID.
				// The row must be written first, because handleDownloadFinished looks it up by
				// that same ID on the next call. Literals such as "ssp" and "clickID" are stored
				// as they are.
				DownloadDb.addDownloading(activity, data.getAdId(), 
						downloadID, 
						data.getDownloadUrl(),
						appName, 
						LocationInfo.getStoredValue(activity, "appKey"), 
						getSimOperator(activity), 
						"galrovel", 
						LocationInfo.getStoredValue(activity, "uuid"), 
						String.valueOf(data.getAdType()), 
						"android1.1.0", 
						"ssp", 
						"clickID", 
						"targetID",
						data.getDisplayTrackerUrl(),
						data.getClickTrackerUrl(),
						"adPrice",
						appPackage, 
						String.valueOf(versionCode), 
						"param3",
						"param4",
						data.getRequestId(),
						data.getRequestBackData());
				
				// false skips the completion report, so an APK already on disk does not produce a
				// second "finished" event.
				handleDownloadFinished(activity, downloadID, file.getAbsolutePath(), false);
			}
		}else{
			Logger.log("DownloadHandler", "apk文件不存在，那么，开始进行下载...");
			enqueueDownload(activity, data);
		}
	}
	
	/**
	 * 上报广告事件
	 * @param context context
	 * @param adEventEntity 事件实体
	 */
	public static void reportAdEvent(Context context, AdEventEntity adEventEntity){
		// The event is not sent on this thread; the entity travels as an intent extra to the
		// ADEventReport service.
		Intent intent = new Intent(context, ADEventReport.class);
		intent.putExtra("entity", adEventEntity);
		context.startService(intent);
	}
	
    /**
     * 下载结束后的工作流程，包括安装/记录等
     * 
     * @param context
     *            Context
     * @param downloadID
     *            下载id
     * @param filepath
     *            apk文件路径
     * @param reportFinished
     *            是否上报下载完成事件
     */
    public static void handleDownloadFinished(Context context, String downloadID, String filepath,
    		boolean reportFinished){
    	// Rows are looked up by the download ID. No row means the download was not recorded by
    	// this app, so nothing happens.
    	List<Map<String, String>> downloadingList = DownloadDb
				.queryByDownloadId(context, downloadID);
		if(downloadingList.size() == 0){
			Logger.log("DownloadHandler", "正在下载列表为空，这个下载完成的任务可能是在其他应用发起的，不进行操作");
			return;
		}else{
			Map<String, String> downloadItem = null;
			// The first row whose stored downloadID equals the argument is used; if none matches,
			// the else branch at the end only logs.
			for(int i = 0; i < downloadingList.size(); i ++){
				Map<String, String> tmp = downloadingList.get(i);
				if(tmp.get("downloadID").equals(downloadID)){
					downloadItem = tmp;
					break;
				}
			}
						
			if(downloadItem != null){
				Logger.log("DownloadHandler", "从下载列表中查找到该条数据：" + downloadItem);
				
				// param1 and param2 hold the package name and version code written at the same
				// argument positions by addDownloading. They rebuild the file name used when the
				// download was queued.
				String packageName = downloadItem.get("param1");
				String versionCode = downloadItem.get("param2");
				
				/*
				 * 然后查看该包是否存在且完整
				 */
				String path = android.os.Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/.galrovel/galrovelAD/apk/";
				File file = new File(path);
				file = new File(file, packageName + "_" + versionCode + ".apk");
				// This is the same containment check as in startAppDownload, applied to the names
				// read back from the table.
				if(!isInsideDir(new File(path), file)){
					Logger.log("DownloadHandler", "包名不合法，无操作");
					return;
				}
				if(file.exists()){
					Logger.log("DownloadHandler", "存在该包:" + file.getAbsolutePath());
					Logger.log("DownloadHandler", "检查该包是否下载完整...");
					PackageInfo packageInfo = getArchiveInfo(context, file.getAbsolutePath());
					
					// An unparsable APK leaves the row in place, so the download stays tracked and
					// startAppDownload can re-check it later.
					if(packageInfo == null){
						Logger.log("DownloadHandler", "该包不完整，无操作");
					}else{
						
						//如果该包是完整的，那么从下载中数据表中移除该数据
						Logger.log("DownloadHandler", "从下载中表中移除该条数据...");
						// The row is removed only once the APK parses, before the completion
						// report and the install steps.
						DownloadDb.deleteDownloading(context, downloadItem.get("id"));
						
						if(reportFinished){
							Logger.log("DownloadHandler", "上报下载完成的事件...");
							//上报下载完成事件
							DownloadUtils.reportAdEvent(
									context, 
									new AdEventEntity(
											downloadItem.get("appKey"), 
											downloadItem.get("uuid"), 
											downloadItem.get("requestId"), 
											downloadItem.get("adID"), 
											4, 
											1, 
											9999, 
											1,
											LocationInfo.getStoredValue(context, "initBackData"),
		 									downloadItem.get("requestBackData"),
											downloadItem.get("displayTrackerUrl"),
											downloadItem.get("clickTrackerUrl")));
							Log.i("tracker","download finish!");
							Log.i("tracker","context="+context);
							Log.i("tracker","adID="+downloadItem.get("adID"));
							// The tracker event is sent only when reportFinished is true,
							// alongside the service report.
							AdTracker.track(context,"downloaded",downloadItem.get("adID"));
						}
						
						// The installer uses the caller's filepath rather than the rebuilt path,
						// so that file is checked again on its own.
						File apkFile = new File(filepath);
						PackageInfo pinfo = getArchiveInfo(context, filepath);
						
						// The waiting-install row stores the package name parsed from the archive
						// (pinfo.packageName), not the one stored in the download row.
						if(apkFile.exists() && pinfo != null){
							Logger.log("DownloadHandler", "下载的文件还存在&是一个合法的apk文件，那么跳转到安装界面且将该应用信息添加到待安装表中...");
							// 将需要安装的应用添加到'等待安装'的表中去...
							DownloadDb.addWaitingInstall(context, downloadItem.get("adID"), 
									downloadItem.get("downloadID"), 
									downloadItem.get("downloadUrl"),
									downloadItem.get("showedFileName"), 
									filepath, 
									pinfo.packageName, 
									downloadItem.get("appKey"), 
									downloadItem.get("plmn"), 
									downloadItem.get("appChannel"), 
									downloadItem.get("uuid"), 
									downloadItem.get("adType"), 
									downloadItem.get("sdkVersion"), 
									downloadItem.get("ssp"), 
									downloadItem.get("clickId"), 
									downloadItem.get("targetId"),
									downloadItem.get("displayTrackerUrl"),
									downloadItem.get("clickTrackerUrl"),
									downloadItem.get("adPrice"),
									downloadItem.get("param1"),
									downloadItem.get("param2"),
									downloadItem.get("param3"),
									downloadItem.get("param4"),
									downloadItem.get("requestId"),
									downloadItem.get("requestBackData"));
							
							Uri uri = Uri.fromFile(new File(filepath));
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
							// Activity, and starting an activity from a non-activity context
							// requires it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(uri, "application/vnd.android.package-archive");
							//判断意图可用后进行…
							if(context.getPackageManager().queryIntentActivities(intent, 0).size() > 0){
								context.startActivity(intent);
							}
						}else{
							Logger.log("DownloadHandler", "下载的文件已经被删除或下载的文件不是一个合法的apk文件...");
						}
					}
				}else{
					Logger.log("DownloadHandler", "不存在该包，无操作");
				}				
			}else{
				/*
				 * 从下载中数据库中没有查找到该条数据，这种情况该下载任务不是从当前应用发起（可能是其他的应用）
				 */
				Logger.log("DownloadHandler", "从下载中数据库中没有查找到该条数据，该下载任务可能是从其他应用中发出的。");
			}
		}
    }

	/**
	 * 检查是否正在允许获取GPS信息
	 * @param context context
	 * @param provider provider
	 * @return 是否允许获取GPS
	 */
	public static boolean isLocationProviderEnabled(Context context, String provider) {
		// Returns false when there is no LocationManager or the provider check throws
		// SecurityException; otherwise it reports the provider's state, e.g. for
		// LocationManager.GPS_PROVIDER.
		boolean isEnabled = false;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			try {
				isEnabled = locationManager.isProviderEnabled(provider);
			} catch (SecurityException ignored) {
			}
		}
		return isEnabled;
	}
	
	/**
	 * getMethods covers public methods, including inherited ones, and only names are compared, so
	 * any overload with that name makes this true.
	 */
	private static boolean hasDeclaredMethod(Class mclaz,String methodName){
		boolean hasDeclare=false;
		Method[] methods=mclaz.getMethods();
		for(Method method : methods){
			if(method.getName().equals(methodName)){
				hasDeclare=true;
				break;
			}
		}
		return hasDeclare;
	}
	
	/**
	 * For pic "btn", the assets btn_pressed.png and btn_normal.png are loaded. StateListDrawable
	 * uses the first entry whose state set matches, so the pressed entry is added before the
	 * normal one. A missing asset gives a null drawable for that state.
	 */
	public static StateListDrawable createButtonStateDrawable(String pic, Context context){
		StateListDrawable sd = new StateListDrawable();
		sd.addState(ButtonStates.pressedState(),
				loadAssetDrawable(pic+"_pressed", context));
		sd.addState(ButtonStates.normalState(),
				loadAssetDrawable(pic + "_normal", context));
		return sd;
	}
	
	public static WebView createWebView(Context context){
		// The view has JavaScript on, no caching, no zoom and no horizontal scrollbar.
		WebView mWebView = new WebView(context);
		//设置WebView属性，能够执行Javascript脚本
		mWebView.getSettings().setJavaScriptEnabled(true); 
		// 设置缓存
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 禁止缩放
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings()
				.setBuiltInZoomControls(false);
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.setHorizontalScrollbarOverlay(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// A transparent background lets the content behind show through pages that do not paint
		// their own.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11 (HONEYCOMB), hence the version guard before
		// switching to software rendering.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		return mWebView;
	}
	
	/**
	 * The steps run in order: create the directory, check the file name, enqueue, report the start
	 * event, then record the row under the enqueue ID. If the directory or name check fails,
	 * nothing is queued or recorded. The start toast is shown first, so a failure toast can follow
	 * it.
	 */
	private static void enqueueDownload(Activity activity, DownloadUtils data){
		String appPackage = data.getAppPackage();
		String appName = data.getAppName();
		int versionCode = data.getVersionCode();
		
		Toast.makeText(activity, "开始进行下载：" + appName, Toast.LENGTH_SHORT).show();
		Logger.log("DownloadHandler","开始进行下载任务：" + appName + "，adID：" + data.getAdId() + "，显示的名称：" + appName);
		DownloadManager dm = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(data.getDownloadUrl());
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDescription(appName + "下载中...").setTitle(
				appName);
		File dir;
		String path = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/.galrovel/galrovelAD/apk/";
		dir = new File(path);
		// The target directory is created if missing. If mkdirs fails, the method stops before
		// anything is queued.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Toast.makeText(activity, "创建目录失败，下载失败...", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// This builds the same package_versionCode.apk name that startAppDownload and
		// handleDownloadFinished expect, from data's own package value.
		File file = new File(dir, appPackage + "_" + versionCode + ".apk");
		if (!isInsideDir(dir, file)) {
			Toast.makeText(activity, "下载[" + appName + "]失败", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Uri u = Uri.fromFile(file);
		request.setDestinationUri(u);
		// The returned ID, stored as a string in the row below, is what startAppDownload queries
		// the system with and what handleDownloadFinished matches rows by.
		long downloadId = dm.enqueue(request);
		//上报开始下载事件
		DownloadUtils.reportAdEvent(
				activity, 
				new AdEventEntity(
						LocationInfo.getStoredValue(activity, "appKey"), 
						LocationInfo.getStoredValue(activity, "uuid"), 
						data.getRequestId(), 
						data.getAdId(), 
						2, 
						1, 
						9999, 1,
						LocationInfo.getStoredValue(activity, "initBackData"),
						data.getRequestBackData(),
						data.getDisplayTrackerUrl(),
						data.getClickTrackerUrl()));
		
		//将下载的id存储到数据库中
		DownloadDb
			.addDownloading(activity, data.getAdId(), String.valueOf(downloadId), data.getDownloadUrl(), appName,
					LocationInfo.getStoredValue(activity, "appKey"), 
					getSimOperator(activity), 
					"galrovel", 
					LocationInfo.getStoredValue(activity, "uuid"), 
					String.valueOf(data.getAdType()), 
					"android1.1.0", 
					"ssp", 
					"clickID", 
					"targetID",
					data.getDisplayTrackerUrl(),
					data.getClickTrackerUrl(),
					"adPrice",
					appPackage, 
					String.valueOf(versionCode), 
					"param3",
					"param4",
					data.getRequestId(),
					data.getRequestBackData());
	}
	
	/**
	 * 此方法描述的是：判断java代码中AndroidManifest.xml的应用是否已开启某权限
	 */
	public static boolean hasPermission(Context context,
			String permissionToCheck) {

		// Only the manifest's requested permissions are checked, not whether they were granted.
		// When the manifest declares none, requestedPermissions is null; the resulting exception
		// is caught and false is returned.
		boolean hasPermission = false;
		try {
			// (1) 获得PackageManager引用
			PackageManager pmManager = context.getPackageManager();
			// (2) 获得当前应用程序的AndroidManifest.xml所有者权限
			PackageInfo pinfo = pmManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permission = pinfo.requestedPermissions;
			for (int i = 0; i < permission.length; i++) {
				if (permissionToCheck.equals(permission[i])) {
					hasPermission = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasPermission;
	}
	
    /**
     * 获得指定包名应用的版本号.
     *
     * @param context the context
     * @param packageName the package name
     * @return the app version code, -1 if not installed
     */
    public static int getAppVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        // -1 marks an app that is not installed; startAppDownload relies on it being lower than
        // any real version code.
        int versionCode = -1;
        try {
            packInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)  {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * 获得当前应用的版本名称.
     *
     * @param context the context
     * @return the app version name
     */
    public static String getAppVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        // Stays null if the package lookup fails.
        String versionName = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)  {
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
	 * 
	 * 获取APK程序信息
	 * 
	 * @param context
	 * @param path
	 *            apk path
	 */
	private static PackageInfo getArchiveInfo(Context context, String path) {
		// Returns null for a file that cannot be parsed; both download paths use this as their
		// completeness test.
		PackageManager pm = context.getPackageManager();
		return pm.getPackageArchiveInfo(
				path,
				PackageManager.GET_ACTIVITIES); // 获取apk里面所有activity信息
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling with the same prefix from passing. With base
			// ".../apk/", the file ".../apk2/a.apk" fails, and the directory itself is not counted
			// as inside. An IOException also gives false, so the caller refuses.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
     * 获取sim卡运营商的代号信息
     * @param mCtx
     * @return
     */
    public static String getSimOperator(Context mCtx) { 
        TelephonyManager telManager= ((TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE));   
        // getSimOperator can return an empty string when no SIM is ready; a null result is also
        // mapped to "".
        String simOper = telManager.getSimOperator();
        if(simOper == null)
        	simOper = "";
        return simOper;   
    }
    
    /**
     * 获取地理信息
     * @param mCtx
     * @return
     */
    public static LocationInfo getLocation(Context mCtx){
    	// When the provider has no fix, both coordinates are the string "0.0" rather than null.
    	Location location=LocationProvider.getInstance().getLocation(mCtx);
    	LocationInfo locInfo=new LocationInfo();
		if(location!=null){
			locInfo.latitude = String.valueOf(location.getLatitude());
			locInfo.longitude = String.valueOf(location.getLongitude());
		}else{
			locInfo.latitude = "0.0";
			locInfo.longitude = "0.0";
		}
		
		return locInfo;
    }
	
	/**
	 * 解析广告请求返回的广告数据
	 * @param result 返回内容中的data
	 * @return 广告内容
	 */
	public static DownloadUtils fromJson(JSONObject result) throws JSONException {
		// getString and getInt throw JSONException for missing keys. Every key read here must
		// therefore be present, including "url" and "supportPreDoload", whose values are
		// discarded. Several keys map to differently named fields: resUrl becomes downloadUrl,
		// downloadPackageName becomes appPackage, downloadFileName becomes appName, and
		// downloadVersion becomes versionCode.
		DownloadUtils adInfo = new DownloadUtils();
		adInfo.setRequestId(result.getString("requestId"));
		adInfo.setRequestBackData(result.getString("requestBackData"));
		adInfo.setAdId(result.getString("adId"));
		adInfo.setAdWidth(result.getInt("adWidth"));
		adInfo.setAdHeight(result.getInt("adHeight"));
		adInfo.setAdType(result.getInt("adType"));
		adInfo.setHtml(result.getString("html"));
		result.getString("url");// 读取后不使用
		adInfo.setDownloadUrl(result.getString("resUrl"));
		adInfo.setDisplayTrackerUrl(result.getString("displayTrackerUrl"));
		adInfo.setClickTrackerUrl(result.getString("clickTrackerUrl"));
		adInfo.setClickType(result.getInt("clickType"));
		result.getInt("supportPreDoload");// 读取后不使用
		adInfo.setAppPackage(result.getString("downloadPackageName"));
		adInfo.setAppName(result.getString("downloadFileName"));
		adInfo.setVersionCode(result.getInt("downloadVersion"));
		adInfo.setServerSupport(result.getInt("isServerSupport"));// 为0时无法由java去处理，需要交由广告webView处理
		return adInfo;
	}

	public static boolean isNullOrEmpty(String str) {
	    // The literal text "null" in any case, with surrounding spaces, also counts: " NULL "
	    // trims and lowercases to "null", giving true. A string of only spaces trims to "", which
	    // is not compared, so "   " gives false.
	    if (str == null || str.equals("") 
	            || str.trim().toLowerCase().equals("null")) 
	        return true;
	    return false;
	}

	/**
	 * All fields are set by fromJson. appPackage and versionCode decide the APK file name, and
	 * requestId, requestBackData and the tracker URLs are copied into events and download rows.
	 */
	private String adId;
	private int adWidth;		//广告宽度
	private String requestId;	//请求id
	private int adHeight;		//广告高度
	private String requestBackData;
	
	private String downloadUrl;
	private int versionCode;//当前的版本号
	private int serverSupport;	//为0时服务器无法处理跳转
	private String displayTrackerUrl;
	private String clickTrackerUrl;
	
	private String appPackage;			//包名
	private String appName;				//应用名称
	private String html;
	private int adType;		//广告类型
	private int clickType;
	
	/**
	 * The accessors below only read or write one field each; setAppPackage is also called by
	 * startAppDownload to fill a missing package name.
	 */
	public String getRequestId() {
		return requestId;
	}
	public void setAdWidth(int adWidth) {
		this.adWidth = adWidth;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getRequestBackData() {
		return requestBackData;
	}
	public void setAdHeight(int adHeight) {
		this.adHeight = adHeight;
	}
	public void setRequestBackData(String requestBackData) {
		this.requestBackData = requestBackData;
	}
	public String getAdId() {
		return adId;
	}
	public void setAdType(int adType) {
		this.adType = adType;
	}
	public void setAdId(String adId) {
		this.adId = adId;
	}
	public int getAdWidth() {
		return adWidth;
	}
	public void setClickType(int clickType) {
		this.clickType = clickType;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public int getAdHeight() {
		return adHeight;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public int getAdType() {
		return adType;
	}
	public void setServerSupport(int serverSupport) {
		this.serverSupport = serverSupport;
	}
	public void setDisplayTrackerUrl(String displayTrackerUrl) {
		this.displayTrackerUrl = displayTrackerUrl;
	}
	public String getHtml() {
		return html;
	}
	public void setClickTrackerUrl(String clickTrackerUrl) {
		this.clickTrackerUrl = clickTrackerUrl;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getDisplayTrackerUrl() {
		return displayTrackerUrl;
	}
	/**
	 * startAppDownload writes a time-based value through this setter when the parsed package name
	 * is null or empty.
	 */
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public String getClickTrackerUrl() {
		return clickTrackerUrl;
	}
	public int getClickType() {
		return clickType;
	}
	public String getAppName() {
		return appName;
	}
	public String getAppPackage() {
		return appPackage;
	}
	/**
	 * Compared with the installed version in startAppDownload and used, with appPackage, in the
	 * APK file name.
	 */
	public int getVersionCode() {
		return versionCode;
	}
	public int getServerSupport() {
		return serverSupport;
	}
}
