/*
 * Downloads app packages either through the system DownloadManager or through a background HTTP
 * POST. It passes completion, progress and install events to native code through four static
 * native callbacks. The constructor registers two receivers on the activity: one reports each
 * successful DownloadManager download id, the other reports the package name of each newly added
 * package. The HTTP path writes the response body to a per-app folder under external app storage,
 * reports whole-number percent progress, and posts the saved file path to the main thread. The
 * DownloadManager path enqueues a Wi-Fi-only request and, once it completes, opens the downloaded
 * file with an ACTION_VIEW intent.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import de.caltaro.android.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AndroidDownloadManagerAdapter
{
	public static final String TAG = "AndroidDownloadManagerAdapter";

	private Context mContext;
	private DownloadManager mDownloadManager;
	private PackageManager mPackageManager;

	// Intents
	private static final String ACTION_FIRMWARE_DOWNLOAD_COMPLETED = "firmware_download_completed";
	private static final String PARAM_PATH_TO_FIRMWARE_LOCATION = "path_firwmare_location";

	/**
	 * Set by the first downloadAndInstallAppByDownloadManagerRequest call, so only that call's
	 * completion receiver is registered; it then handles every later download-complete broadcast,
	 * whatever its id.
	 */
	boolean m_bIsRegistered = false;

	/**
	 * Maps the UID in each package-added broadcast to a package name through the package manager
	 * and hands that name to the native install callback.
	 */
	private class PackageAddedReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
			{
				// -1 is the fallback when the broadcast carries no UID.
				int extra = intent.getIntExtra(Intent.EXTRA_UID, -1);

				String packageName = mPackageManager.getNameForUid(extra);

				// Logs this app's own package name from the receiving context, not the installed
				// one; the installed package follows in the next log.
				Log.d(TAG, "App '" + context.getApplicationInfo().packageName + "'installed completely!");
				Log.d(TAG, "App installed: " + packageName);

				AndroidDownloadManagerAdapter.appInstallationCompleted(packageName);
			}
		}

	}
	

	/**
	 * Runs one HTTP download off the main thread: doInBackground calls startDownload, whose
	 * results are a file on disk plus native callbacks, so the task result is always null.
	 */
	public class DownloadByHttpClientTask extends AsyncTask<String, Integer, String>
	{
		String m_fullAppDownloadPath;
		String m_apkName;
		Map<String, String> m_header;

		DownloadByHttpClientTask(String fullAppDownloadPath, String apkName, Map<String, String> header)
		{
			Log.d(TAG, "DownloadByHttpClientTask constructor call");
			m_fullAppDownloadPath = fullAppDownloadPath;
			m_apkName = apkName;
			m_header = header;
		}

		@Override
		protected String doInBackground(String... params)
		{
			startDownload();
			return null;
		}

		public void startDownload()
		{
			Log.d(TAG, "download App " + m_apkName + " @ " + m_fullAppDownloadPath);
			// The target folder is the app data directory plus downloadedApps/<apkName>, created
			// with any missing parents; the file inside is <apkName>.apk.
			String sDownloadPath = AndroidUtils.getExternalStorageAppDataDirectory(mContext) + "/downloadedApps";
			File fDirectory = new File(sDownloadPath + "/" + m_apkName);
			if (!fDirectory.exists())
			{
				Log.d(TAG, "make directory");
				fDirectory.mkdirs();
			}
			try
			{

				File file = new File(sDownloadPath + "/" + m_apkName + "/" + m_apkName + ".apk");
				if (file.exists())
				{
					file.delete();
				}

				int count;
				HttpResponse response = post(m_fullAppDownloadPath, m_header);
				// An error answer is not saved as the app: it ends the download as an I/O error does.
				int nStatusCode = response.getStatusLine().getStatusCode();
				if (nStatusCode < 200 || nStatusCode >= 300)
				{
					throw new IOException("HTTP status " + nStatusCode);
				}
				FileOutputStream f = new FileOutputStream(file);
				InputStream in = response.getEntity().getContent();
				long lContentLength = response.getEntity().getContentLength();

				// Reads in 8 KiB chunks until read returns -1 at the end of the stream.
				byte data[] = new byte[8 * 1024];
				long lTotal = 0;

				int nLastProgress = 0;
				try
				{
					while ((count = in.read(data)) != -1)
					{
						f.write(data, 0, count);
						lTotal += count;
						// Progress is sent only when the whole-number percent rises: with a length
						// of 65536, after 16384 bytes 100*16384/65536 = 25 exceeds 0, so 25 is
						// sent, and later chunks report again only once the value reaches 26.
						if ((100 * lTotal / lContentLength) > nLastProgress)
						{
							nLastProgress = (int) (100 * lTotal / lContentLength);
							downloadProgressChanged(nLastProgress);
						}
					}
				}
				finally
				{
					// The file stream is closed even if reading or writing fails, before the
					// IOException reaches the outer catch.
					f.close();
				}

				Log.d(TAG, "Download finished!");

				final String downloadPath = file.getAbsolutePath();

				Log.d(TAG, "file size: " + String.valueOf(file.length()));
				Log.d(TAG, "absolute Path: " + file.getAbsolutePath());
				Log.d(TAG, "uri: " + Uri.fromFile(file).toString());
				// The completion callback is posted to the main looper so it runs on the UI thread
				// rather than on this worker thread.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "firmware download completed");
						Log.d(TAG, "downloadPath " + downloadPath);
						firmwareDownloadCompleted(downloadPath);
					}
				});
			}
			catch (IOException e)
			{
				// Any I/O failure, including a non-2xx status, is only printed; no completion
				// callback is made for that download.
				e.printStackTrace();
			}
		}

		/**
		 * Builds a new client and cookie store on each call, so no cookies carry over between
		 * downloads. Each map entry is sent as a request header, a null map adds none, and the
		 * POST has no body.
		 */
		public HttpResponse post(String url, Map<String, String> nameValuePairs) throws IOException
		{

			DefaultHttpClient httpClient = new DefaultHttpClient();
			CookieStore cookieStore = new BasicCookieStore();
			HttpResponse response = null;
			// Create local HTTP context
			HttpContext localContext = new BasicHttpContext();
			// Bind custom cookie store to the local context
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			HttpPost httpPost = new HttpPost(url);

			if (nameValuePairs != null)
			{
				for (Entry<String, String> entry : nameValuePairs.entrySet())
				{
					httpPost.addHeader(entry.getKey(), entry.getValue());
				}
			}
			// Runs the request through the Firebase Performance wrapper around the Apache client's
			// execute, using the context that holds the fresh cookie store.
			response = FirebasePerfHttpClient.execute(httpClient, httpPost, localContext);

			// A chunked answer has no Content-Length header, and that is logged as null.
			Log.d(TAG, "Content-Length: " + response.getLastHeader("Content-Length"));
			Log.d(TAG, "HTTP Response Status Code: " + response.getStatusLine().getStatusCode());
			return response;
		}

	}

	/**
	 * Reports only downloads whose DownloadManager status is successful, so failed ones produce no
	 * callback. A missing id yields -1, which matches no row, so moveToFirst fails and nothing is
	 * reported.
	 */
	private class DownloadCompletedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
			{

				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				Query query = new Query();
				query.setFilterById(downloadId);
				Cursor c = mDownloadManager.query(query);
				if (c.moveToFirst())
				{
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(columnIndex);
					if (status == DownloadManager.STATUS_SUCCESSFUL)
					{
						downloadCompleted(downloadId);
					}
				}
				// The cursor is closed whether or not a row was found.
				c.close();
			}
		}
	}

	/**
	 * Both receivers are registered on the passed activity, which also serves as mContext for
	 * later file and intent work.
	 */
	public AndroidDownloadManagerAdapter(Activity mainActivity)
	{
		mDownloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		mPackageManager = mainActivity.getPackageManager();
		mContext = mainActivity;
		// register Receiver
		IntentFilter intFiltDownload = new IntentFilter();
		intFiltDownload.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mainActivity.registerReceiver(new DownloadCompletedReceiver(), intFiltDownload);

		IntentFilter appInstalledFilter = new IntentFilter();
		appInstalledFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter must name that
		// scheme or no broadcast matches.
		appInstalledFilter.addDataScheme("package");
		mainActivity.registerReceiver(new PackageAddedReceiver(), appInstalledFilter);
	}

	/**
	 * Returns true if 'non Market Apps' are enabled
	 *
	 */
	public boolean isNonMarketAppAllowed(Activity app)
	{
		boolean enabled = false;
		try
		{
			// Enabled only when the secure setting equals 1; a missing setting leaves the result
			// false.
			enabled = Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
		}
		catch (SettingNotFoundException e)
		{
		}

		return enabled;
	}

	/**
	 * Allows 'non Market Apps' on the device.
	 *
	 * @param app
	 */
	public void allowNonMarketApps(Activity app)
	{
		// The change is made through the device policy manager as AdminReceiver; if the app lacks
		// the rights, the SecurityException is only logged and the caller gets no sign of it.
		DevicePolicyManager mDpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mAdminName = new ComponentName(app, AdminReceiver.class);

		try
		{
			mDpm.setSecureSetting(mAdminName, Settings.Secure.INSTALL_NON_MARKET_APPS, "1");
		}
		catch (SecurityException e)
		{
			// couldnt set secure setting..
			e.printStackTrace();
			Log.d(TAG, "securityException caught");
		}
	}

	public void downloadAppByHttpClient(String fullAppDownloadPath, String apkName, Map<String, String> header)
	{
		Log.d(TAG, "download App via Http Client " + apkName + " @ " + fullAppDownloadPath);
		// execute runs doInBackground on the AsyncTask worker, so this method returns at once.
		DownloadByHttpClientTask downloadByHttpClientTask = new DownloadByHttpClientTask(fullAppDownloadPath, apkName, header);
		downloadByHttpClientTask.execute();
	}

	public long downloadAndInstallAppByDownloadManagerRequest(String fullAppDownloadPath, String apkName)
	{

		// Builds the same downloadedApps/<apkName>/<apkName>.apk layout as the HTTP path, but from
		// a path relative to the external storage root, which is then prefixed to make it
		// absolute.
		String sDownloadPath = AndroidUtils.getExternalStorageAppDataDirectoryRelative(mContext) + "/downloadedApps";
		String sdestinationDirectory = Environment.getExternalStorageDirectory() + sDownloadPath;
		String sKey = sDownloadPath + "/" + apkName + "/" + apkName + ".apk";
		String sdestinationAbsoluteFilepath = Environment.getExternalStorageDirectory() + sKey;
		File fDirectory = new File(sdestinationDirectory + "/" + apkName);
		// An existing file is deleted only when the folder already existed, since a freshly
		// created folder cannot hold one.
		if (!fDirectory.exists())
		{
			fDirectory.mkdirs();
		}
		else
		{
			File fDestinationFile = new File(sdestinationAbsoluteFilepath);
			if (fDestinationFile.exists())
			{
				fDestinationFile.delete();
			}
		}
		Uri fileUri = Uri.parse(fullAppDownloadPath);
		Request request = new Request(fileUri);

		// Restricts this download to Wi-Fi, so DownloadManager holds it while only other networks
		// are available.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		Uri destinationPath = Uri.parse("file://" + sdestinationAbsoluteFilepath);
		request.setDestinationUri(destinationPath);
		// The returned id identifies this download in later DownloadManager queries and in its
		// completion broadcast.
		long id = mDownloadManager.enqueue(request);
		BroadcastReceiver onComplete = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context ctx, Intent intent)
			{

				// Takes the id from the broadcast, not the enqueued id, so the receiver acts on
				// whichever download completed.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Uri uriForDownloadedFile = mDownloadManager.getUriForDownloadedFile(id);
				String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(id);

				// The DATA column of the downloaded file's content URI gives its file-system path,
				// which AndroidUtils.getFileUri turns back into a URI for the view intent.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor fileCursor = null;
				if (uriForDownloadedFile != null)
				{
					fileCursor = mContext.getContentResolver().query(uriForDownloadedFile, filePathColumn, null, null, null);
				}
				if (fileCursor != null)
				{
					try
					{
						if (fileCursor.moveToFirst())
						{
							String filePath = fileCursor.getString(fileCursor.getColumnIndex(filePathColumn[0]));
							Intent intentInstall = new Intent(Intent.ACTION_VIEW);
							intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Grants the activity that handles the intent read access to that URI.
							intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intentInstall.setDataAndType(AndroidUtils.getFileUri(AndroidDownloadManagerAdapter.this.mContext, filePath), mimeType);

							mContext.startActivity(intentInstall);
						}
					}
					finally
					{
						// The cursor is closed even if starting the activity throws.
						fileCursor.close();
					}
				}

			}
		};
		if (!m_bIsRegistered)
		{
			m_bIsRegistered = true;
			mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		return id;
		
	}

	/**
	 * The four native methods get their bodies through JNI; calling one before its native library
	 * is loaded throws UnsatisfiedLinkError.
	 */
	private static native void downloadCompleted(long downloadId);

	private static native void downloadProgressChanged(int nProgress);

	private static native void appInstallationCompleted(Object packageName);

	private static native void firmwareDownloadCompleted(Object downloadPath);

	/**
	 * Returns this app's versionCode, or -1 if the package manager cannot find its own package.
	 */
	private int getCurrentVersionCode()
	{
		int currentVersionCode = -1;
		try
		{
			currentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return currentVersionCode;

	}
}
