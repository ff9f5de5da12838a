/*
 * Runs a two-stage download into the app's internal files directory. First, a background thread
 * fetches a JSON index that gives each file's version, size and CRC. Then a second thread
 * downloads one named file: it resumes a partial temp file with an HTTP Range request, checks the
 * CRC32 and renames the file into place. Every public snake_case method takes an activity and a
 * string and returns a string, so callers poll status, error and percent as text. All state sits
 * in static fields that the worker threads write and the callers read, so download_init must run
 * first, and the index must be loaded before download_exec looks up the file.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloader
{
	// 設定
	private static final String TEMP_FILE_EXT = ".temp"; //!< 未完成ファイル拡張子
	/**
	 * Both timeouts are in seconds; each thread class multiplies its timeout by 1000 and applies
	 * it to both connect and read.
	 */
	private static final int TIMEOUT_DOWNLOAD_FILE_INFO = 20; //!< ファイル情報DLのタイムアウト(秒)
	private static final int TIMEOUT_DOWNLOAD_FILE = 20; //!< ファイルDLのタイムアウト(秒)

	// その他定数
	private static final String LOG_TAG = "Downloader"; //!< ログタグ
	/**
	 * Status values seen by download_status_get: -1 for failed, 0 for idle or running, 1 for
	 * finished.
	 */
	private static final int DL_STATUS_ERROR = -1; //!< エラー
	private static final int DL_STATUS_INIT = 0; //!< 初期状態
	private static final int DL_STATUS_SUCCESS = 1; //!< 正常終了
	/**
	 * Error codes returned by download_error_get; SetDownloadError keeps the first nonzero code of
	 * a run.
	 */
	private static final int DL_ERROR_NONE = 0; //!< エラー 無し
	private static final int DL_ERROR_FAILED_CONNECT = 1; //!< エラー 接続失敗
	private static final int DL_ERROR_NOT_ENOUGH_SPACE = 2; //!< エラー 空き容量不足
	private static final int DL_ERROR_NOT_MATCHED_CRC = 3; //!< エラー CRC不一致
	private static final int DL_ERROR_FAILED_IO = 4; //!< エラー I/Oエラー
	private static final int DL_ERROR_FAILED_ACCESS = 5; //!< エラー アクセス失敗
	private static final int DL_ERROR_OTHER = 6; //!< エラー その他
	private static final boolean DEBUG_FLAG = false; //!< デバッグフラグ

	/**
	 * Field names read from each per-file object in the index JSON.
	 */
	private static final String FILE_INFO_KEY_VERSION = "version"; //!< ファイル情報キー バージョン
	private static final String FILE_INFO_KEY_SIZE = "size"; //!< ファイル情報キー サイズ
	private static final String FILE_INFO_KEY_CRC = "crc"; //!< ファイル情報キー CRC

	// スレッド間のアクセス
	private static String _fileInfoURL; //!< ファイル情報DL用URL
	private static String _baseURL; //!< ベースURL
	private static String _fileName; //!< ダウンロードするファイル名
	/**
	 * Name of the last file a DownloadThread started on; a rerun for the same name reuses _fileCrc
	 * instead of rereading the temp file.
	 */
	private static String _prevFileName; //!< 一つ前のファイル名
	/**
	 * Volatile because a worker thread writes these while the caller's thread polls them.
	 */
	private static volatile int _downloadStatus; //!< ステータス
	private static volatile int _downloadError; //!< エラー種別
	private static volatile double _downloadPercent; //!< ダウンロード割合 (0.0~1.0)
	private static volatile long _byteLoaded; //!< 現在までのDLサイズ
	private static volatile long _byteTotal; //!< 総DLサイズ

	// 実行中のスレッドのみ変更可能
	private static DownloadFileInfoThread _downloadFileInfoThread; //!< ファイル情報DLスレッド
	private static DownloadThread _downloadThread; //!< アセットDLスレッド
	/**
	 * File name to index entry, filled by updateFileInfoMap; it is null before download_init and
	 * after download_exit.
	 */
	private static Map<String, FileInfo> _fileInfoMap; //!< ダウンロード済みファイル情報
	/**
	 * Running CRC of the bytes already in the current temp file; it lives across runs so an
	 * interrupted download of the same file can continue it.
	 */
	private static CRC32 _fileCrc; //!< 現在のDLファイルCRC

	// ファイル情報DL用URLセット
	private static void SetFileInfoURL(String url)
	{
		_fileInfoURL = url;
	}
	// ファイル情報DL用URLゲット
	private static String GetFileInfoURL()
	{
		return _fileInfoURL;
	}

	// ベースURLセット
	private static void SetBaseURL(String url)
	{
		_baseURL = url;
	}
	// ベースURLゲット
	private static String GetBaseURL()
	{
		return _baseURL;
	}

	// ダウンロードするファイル名セット
	private static void SetFileName(String name)
	{
		_fileName = name;
	}
	// ダウンロードするファイル名ゲット
	private static String GetFileName()
	{
		return _fileName;
	}

	// 一つ前のダウンロードファイル名セット
	private static void SetPrevFileName(String name)
	{
		_prevFileName = name;
	}
	// 一つ前のダウンロードファイル名ゲット
	private static String GetPrevFileName()
	{
		return _prevFileName;
	}

	// ダウンロードステータスセット
	private static void SetDownloadStatus(int status)
	{
		_downloadStatus = status;
	}

	// ダウンロードステータスゲット
	private static int GetDownloadStatus()
	{
		return _downloadStatus;
	}

	// ダウンロードエラーセット
	private static void SetDownloadError(int error)
	{
		// Once a nonzero code is stored, later nonzero codes are ignored and only DL_ERROR_NONE
		// clears it. For example, a connect exception in the info thread stores 1, and its later
		// attempt to store 6 for the missing JSON is dropped, so the caller sees 1.
		if ((_downloadError == DL_ERROR_NONE) || (error == DL_ERROR_NONE))
		{
			_downloadError = error;
		}
	}

	// ダウンロードエラーゲット
	private static int GetDownloadError()
	{
		return _downloadError;
	}

	// ファイルCRCセット
	private static void SetFileCrc(CRC32 crc)
	{
		_fileCrc = crc;
	}

	// ファイルCRCゲット
	private static CRC32 GetFileCrc()
	{
		return _fileCrc;
	}

	// ダウンロードサイズセット
	private static void SetByteLoaded(long byteLoaded)
	{
		_byteLoaded = byteLoaded;
	}

	// ダウンロードサイズゲット
	private static long GetByteLoaded()
	{
		return _byteLoaded;
	}

	// ダウンロード総サイズセット
	private static void SetByteTotal(long byteTotal)
	{
		_byteTotal = byteTotal;
	}

	// ダウンロード総サイズゲット
	private static long GetByteTotal()
	{
		return _byteTotal;
	}

	// ダウンロード割合セット
	private static void SetDownloadPercent(double percent)
	{
		_downloadPercent = percent;
	}

	// ダウンロード割合ゲット
	private static double GetDownloadPercent()
	{
		return _downloadPercent;
	}

	// ダウンロード割合更新
	private static void updateDownloadPercent()
	{
		// A zero total yields 0.0 instead of a division by zero.
		double percent = 0.0;
		if (GetByteTotal() != 0)
		{
			percent = (double) GetByteLoaded() / (double) GetByteTotal();
		}
		SetDownloadPercent(percent);
	}

	// 保存ディレクトリ取得
	private static File SavePathGet(NativeActivity activity)
	{
		// Every path below is resolved inside the app's internal files directory.
		return activity.getFilesDir();
	}

	// ファイルパス取得
	private static File FilePathGet(NativeActivity activity, String fileName)
	{
		return new File(SavePathGet(activity), fileName);
	}

	// ファイル存在チェック
	private static boolean FileExists(NativeActivity activity, String fileName)
	{
		return FilePathGet(activity, fileName).exists();
	}

	// ファイル削除
	private static boolean FileDelete(NativeActivity activity, String fileName)
	{
		boolean result = false;
		File file = FilePathGet(activity, fileName);
		// A missing file counts as deleted, so FileRename can go ahead.
		if (!file.exists())
		{
			result = true;
		}
		else
		{
			result = file.delete();
		}
		return result;
	}

	// ファイルリネーム
	private static boolean FileRename(NativeActivity activity, String orgname, String renamed)
	{
		boolean result = false;

		// ファイル削除
		if (FileDelete(activity, renamed))
		{
			result = FilePathGet(activity, orgname).renameTo(FilePathGet(activity, renamed));
		}

		return result;
	}

	// ファイルサイズ取得
	private static long FileSizeGet(NativeActivity activity, String fileName)
	{
		// File.length gives 0 for a file that does not exist, so callers get "0" rather than an
		// error.
		return FilePathGet(activity, fileName).length();
	}

	// 空き容量取得
	private static long FreeSpaceGet(NativeActivity activity)
	{
		return SavePathGet(activity).getFreeSpace();
	}

	// 初期化
	public static String download_init(NativeActivity activity, String param)
	{
		debugLog("download_init");

		// 初期値セット
		SetFileInfoURL("");
		SetBaseURL("");
		SetFileName("");
		SetPrevFileName("");
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadPercent(0.0);
		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		// A fresh map discards index entries from any earlier session.
		_fileInfoMap = new HashMap<String, FileInfo>();

		return "";
	}

	// 解放
	public static String download_exit(NativeActivity activity, String param)
	{
		debugLog("download_exit");

		// 参照の解放
		SetFileInfoURL(null);
		SetBaseURL(null);
		SetFileName(null);
		SetPrevFileName(null);
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadPercent(0.0);
		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		_fileInfoMap = null;

		return "";
	}

	// ファイル情報URL設定
	public static String info_url_set(NativeActivity activity, String param)
	{
		debugLog("info_url_set");
		SetFileInfoURL(param);

		return "";
	}

	// ベースURL設定
	public static String base_url_set(NativeActivity activity, String param)
	{
		debugLog("base_url_set");
		SetBaseURL(param);

		return "";
	}

	// ダウンロードファイル名設定
	public static String file_name_set(NativeActivity activity, String param)
	{
		debugLog("file_name_set");
		SetFileName(param);

		return "";
	}

	// 保存ディレクトリ取得
	public static String file_save_path_get(NativeActivity activity, String param)
	{
		debugLog("file_save_path_get");
		return SavePathGet(activity).getPath();
	}

	// ファイルバージョン取得
	public static String file_info_version_get(NativeActivity activity, String fileName)
	{
		FileInfo fileInfo = getFileInfo(fileName);

		// A name missing from the index reports "0", the same as version 0.
		return String.valueOf(fileInfo != null ? fileInfo.version : 0);
	}

	// ファイル情報のサイズ取得
	public static String file_info_size_get(NativeActivity activity, String fileName)
	{
		FileInfo fileInfo = getFileInfo(fileName);

		return String.valueOf(fileInfo != null ? fileInfo.size : 0);
	}

	// ファイルサイズ取得
	public static String file_size_get(NativeActivity activity, String fileName)
	{
		debugLog("file_size_get");
		// Reports the size on disk, which is 0 if the file is absent, unlike file_info_size_get,
		// which reports the size listed in the index.
		return String.valueOf(FileSizeGet(activity, fileName));
	}

	// ダウンロードステータスゲット
	public static String download_status_get(NativeActivity activity, String param)
	{
		return String.valueOf(GetDownloadStatus());
	}

	// ダウンロードエラーゲット
	public static String download_error_get(NativeActivity activity, String param)
	{
		return String.valueOf(GetDownloadError());
	}

	// ダウンロード割合ゲット
	public static String download_percent_get(NativeActivity activity, String param)
	{
		return String.valueOf(GetDownloadPercent());
	}

	// ファイル情報ダウンロード実行
	public static String download_exec_file_info(NativeActivity activity, String param)
	{
		debugLog("download_exec_file_info");

		// Blocks the caller until an earlier info thread has ended, so only one thread writes the
		// map at a time.
		if (_downloadFileInfoThread != null)
		{
			while (_downloadFileInfoThread.isAlive())
			{
			}
			_downloadFileInfoThread = null;
		}

		// Clearing the error with DL_ERROR_NONE resets the sticky code, so a poller does not see
		// the previous run's result.
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadPercent(0.0);

		// スレッド生成＆開始
		_downloadFileInfoThread = new DownloadFileInfoThread();
		_downloadFileInfoThread.start();

		return "";
	}

	// ダウンロード実行
	public static String download_exec(NativeActivity activity, String param)
	{
		debugLog("download_exec");

		if (_downloadThread != null)
		{
			while (_downloadThread.isAlive())
			{
			}
			_downloadThread = null;
		}

		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);

		// The total for progress comes from the index, so an entry for the current file name must
		// already exist.
		FileInfo fileInfo = getFileInfo(GetFileName());

		// Loaded restarts at 0 here, and the thread then sets it to the temp file's length when
		// resuming.
		SetByteLoaded(0);
		SetByteTotal(fileInfo.size);
		SetDownloadPercent(0.0);

		// スレッド生成＆開始
		_downloadThread = new DownloadThread(activity);
		_downloadThread.start();

		return "";
	}

	/**
	 * Copies each top-level entry of the index into the map. A value that is not an object is
	 * skipped, and missing fields default to 0, 0 and "". Existing FileInfo objects are
	 * overwritten in place, and names absent from this JSON keep their old entries. For example,
	 * {"a.bin":{"version":2,"size":100,"crc":"1A2B3C4D"}} gives a.bin version 2, size 100 and crc
	 * "1A2B3C4D".
	 */
	private static void updateFileInfoMap(JSONObject jsonObject)
	{
		debugLog("updateFileInfoMap");

		Iterator<String> it = jsonObject.keys();
		while (it.hasNext())
		{
			String name = it.next();
			debugLog(" file_name: " + name);

			JSONObject obj;
			try
			{
				obj = jsonObject.getJSONObject(name);
			}
			catch (JSONException e)
			{
				debugLog(" error: JSONException");
				continue;
			}

			int version = 0;
			try
			{
				version = obj.getInt(FILE_INFO_KEY_VERSION);
			}
			catch (JSONException e)
			{
				debugLog(" error: JSONException / " + FILE_INFO_KEY_VERSION);
			}

			long size = 0;
			try
			{
				size = obj.getLong(FILE_INFO_KEY_SIZE);
			}
			catch (JSONException e)
			{
				debugLog(" error: JSONException / " + FILE_INFO_KEY_SIZE);
			}

			String crc = "";
			try
			{
				crc = obj.getString(FILE_INFO_KEY_CRC);
			}
			catch (JSONException e)
			{
				debugLog(" error: JSONException / " + FILE_INFO_KEY_CRC);
			}

			FileInfo fileInfo;
			if (!_fileInfoMap.containsKey(name))
			{
				fileInfo = new FileInfo();
			}
			else
			{
				fileInfo = _fileInfoMap.get(name);
			}

			fileInfo.version = version;
			fileInfo.size = size;
			fileInfo.crc = crc;
			_fileInfoMap.put(name, fileInfo);
		}
	}

	/**
	 * Returns null for a name not in the index.
	 */
	private static FileInfo getFileInfo(String fileName)
	{
		FileInfo fileInfo = null;
		if (_fileInfoMap.containsKey(fileName))
		{
			fileInfo = _fileInfoMap.get(fileName);
		}

		return fileInfo;
	}

	private static void debugLog(String text)
	{
		// DEBUG_FLAG is a false constant, so every debugLog call does nothing as written.
		if (DEBUG_FLAG)
		{
			Log.d(LOG_TAG, text);
		}
	}

	// ファイル情報クラス
	private static class FileInfo
	{
		/**
		 * One index entry; crc is an uppercase hex string that DownloadThread compares as text
		 * with its computed CRC.
		 */
		int version; //!< version
		long size; //!< size
		String crc; //!< crc

		public FileInfo()
		{
		}
	}

	// ファイル情報DLスレッドクラス
	static class DownloadFileInfoThread extends Thread
	{
		/**
		 * The info thread downloads the index URL, parses the body as JSON and fills the map,
		 * using this timeout for both connect and read.
		 */
		private static final int TIMEOUT_MILLI_SEC = TIMEOUT_DOWNLOAD_FILE_INFO * 1000; //!< タイムアウト(ミリ秒)

		private HttpURLConnection _urlConnection = null; //!< URLコネクション
		private BufferedInputStream _inputStream = null; //!< 入力ストリーム
		/**
		 * The whole response body is collected in memory before parsing.
		 */
		private ByteArrayOutputStream _receivedData = null; //!< 受信データ格納出力ストリーム

		@Override
		public void run()
		{
			debugLog("DownloadFileInfoThread run");

			JSONObject jsonObject = null;
			try
			{
				// ダウンロード準備
				URL url = new URL(GetFileInfoURL());
				debugLog(" url: " + url);
				_urlConnection = (HttpURLConnection) url.openConnection();
				_urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

				// getResponseCode sends the request and waits for the headers, within the connect
				// and read timeouts.
				int statusCode = _urlConnection.getResponseCode();
				debugLog(" status code: " + statusCode);
				if (statusCode == HttpURLConnection.HTTP_OK)
				{
					debugLog(" status success.");

					// ファイルサイズの取得
					long fileSize = _urlConnection.getContentLength();
					debugLog(" size: " + fileSize);

					// 入力ストリーム取得
					_inputStream = new BufferedInputStream(_urlConnection.getInputStream());

					// バッファ生成
					_receivedData = new ByteArrayOutputStream();

					// 受信データバッファに格納
					byte buffer[] = new byte[1024 * 8];
					int receivedBytes = 0;
					while ((receivedBytes = _inputStream.read(buffer)) != -1)
					{
						debugLog(" received bytes: " + receivedBytes);

						// データを格納
						_receivedData.write(buffer, 0, receivedBytes);
					}

					// JSON解析
					jsonObject = new JSONObject(new String(_receivedData.toByteArray()));
				}
				else
				{
					debugLog(" status failed.");
					// The JSON stays null, so the check after the finally block tries to store
					// DL_ERROR_OTHER, which the sticky rule drops, leaving FAILED_ACCESS.
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
				}
			}
			catch (Exception e)
			{
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_CONNECT);
			}
			finally
			{
				// Runs on both success and exception, so the buffer, stream and connection are
				// always released.
				finishConnect();
			}

			if (jsonObject == null)
			{
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				return;
			}

			// The map is filled before SUCCESS is published, so a caller that sees status 1 can
			// read the new entries at once.
			updateFileInfoMap(jsonObject);

			// 成功
			SetDownloadStatus(DL_STATUS_SUCCESS);
			SetDownloadError(DL_ERROR_NONE);
		}

		private void finishConnect()
		{
			debugLog("finishConnect");
			releaseData();
			closeInputStream();
			closeConnection();
		}

		// バッファ解放
		private void releaseData()
		{
			debugLog("releaseData");
			if (_receivedData != null)
			{
				try
				{
					_receivedData.flush();
					_receivedData.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					_receivedData = null;
				}
			}
		}

		// 入力ストリームを閉じる
		private void closeInputStream()
		{
			debugLog("closeInputStream");
			if (_inputStream != null)
			{
				try
				{
					_inputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					_inputStream = null;
				}
			}
		}

		// 接続を閉じる
		private void closeConnection()
		{
			debugLog("closeConnection");
			if (_urlConnection != null)
			{
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}
	}

	// ファイルDLスレッドクラス
	static class DownloadThread extends Thread
	{
		private static final int TIMEOUT_MILLI_SEC = TIMEOUT_DOWNLOAD_FILE * 1000; //!< タイムアウト(ミリ秒)

		private NativeActivity _activity; //!< NativeActivityクラス
		private HttpURLConnection _urlConnection = null; //!< URLコネクション
		private BufferedInputStream _inputStream = null; //!< 入力ストリーム
		private BufferedOutputStream _outputStream = null; //!< 出力ストリーム

		DownloadThread(NativeActivity activity)
		{
			_activity = activity;
		}

		// CRC計算
		private CRC32 calcFileCrc(File file)
		{
			synchronized (this)
			{
				debugLog("calcFileCrc");

				final int BUFFER_SIZE = 1024 * 1024;
				byte buffer[] = new byte[BUFFER_SIZE];

				CRC32 crc = new CRC32();
				crc.reset();

				long loadedBytes = 0;
				// Progress during this pass is measured against the index size, so the percent
				// rises while an existing temp file is rehashed, before any network data arrives.
				final long totalBytes = GetByteTotal();

				BufferedInputStream inputStream = null;
				int count;

				try
				{
					// 入力ストリーム作成
					inputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);

					// CRC計算
					while ((count = inputStream.read(buffer)) != -1)
					{
						crc.update(buffer, 0, count);

						loadedBytes += count;
						SetDownloadPercent((double) loadedBytes / (double) totalBytes);
					}
				}
				catch (Exception e)
				{
					// On a read error the trace is printed and the CRC covering the bytes read so
					// far is returned.
					e.printStackTrace();
				}
				finally
				{
					// 入力ストリームを閉じる
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				return crc;
			}
		}

		@Override
		public void run()
		{
			debugLog("DownloadThread run");

			// テンポラリファイル
			String tempfilename = GetFileName() + TEMP_FILE_EXT;
			debugLog(" tempFileName: " + tempfilename);

			File tmpFilePath = FilePathGet(_activity, tempfilename);

			// テンポラリファイルサイズ取得
			long tmpFileSize = tmpFilePath.length();
			CRC32 crc = null;

			// 前回のファイルと同じ名前ならCRCを使いまわし
			if (tmpFileSize > 0)
			{
				// The stored CRC matches the temp file only if the previous run was for this same
				// name; otherwise the file is rehashed from disk.
				if (!GetFileName().equals(GetPrevFileName()))
				{
					// CRC初期化 (テンポラリファイルのCRCを計算)
					crc = calcFileCrc(tmpFilePath);
				}
				else
				{
					crc = GetFileCrc();
				}
			}
			else
			{
				tmpFileSize = 0;
			}

			// 現在までのDLバイト再設定:テンポラリファイルがあるので
			SetByteLoaded(tmpFileSize);

			// CRC初期化
			if (crc == null)
			{
				crc = new CRC32();
				crc.reset();
			}
			SetFileCrc(crc);
			// Records this name so that a retry after a failure can reuse the CRC saved during the
			// loop below.
			SetPrevFileName(GetFileName());

			// 空き容量
			long freeSpace = FreeSpaceGet(_activity);
			debugLog(" free space: " + freeSpace);

			try
			{
				// ダウンロード準備
				URL url = new URL(GetBaseURL() + GetFileName());
				debugLog(" url: " + url);
				_urlConnection = (HttpURLConnection) url.openConnection();
				_urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

				// HTTPヘッダフィールドのRangeにファイルの途中のデータのみ取得したい場合があることを設定
				if (tmpFileSize > 0)
				{
					// For example, a 130024-byte temp file sends "bytes=130024-", which asks for
					// everything from that offset on.
					_urlConnection.setRequestProperty("Range", "bytes=" + tmpFileSize + "-");
				}

				int statusCode = _urlConnection.getResponseCode();
				debugLog(" status code: " + statusCode);
				// 200 returns the whole file; 206 returns only the requested range.
				if ((statusCode == HttpURLConnection.HTTP_OK) || (statusCode == HttpURLConnection.HTTP_PARTIAL))
				{
					debugLog(" status ok.");

					// For a ranged reply this is the remaining byte count, not the full file size.
					long fileSize = _urlConnection.getContentLength();
					debugLog(" expected bytes: " + fileSize);

					// ファイルサイズ不明の場合
					if (fileSize <= 0)
					{
						// Falls back to a custom header, and then to 0 if that header is absent.
						fileSize = _urlConnection.getHeaderFieldInt("X-Content-Length", 0);
					}

					// HTTPヘッダフィールドのRangeにファイルの途中のデータのみ取得した場合
					if (tmpFileSize > 0)
					{
						// resの補足情報として"Content-Range"でデータの範囲が返ってくるはず
						// 例：Content-Range: bytes 130024-128980002/128980003 の場合、 130024を取得
						String contentRange = _urlConnection.getHeaderField("Content-Range");

						// server may not supports Range header and returns entire contents of the file
						if (contentRange != null)
						{
							// 正しく続きから再開できるかの判定
							final String PATTERN_RANGE = "bytes +([0-9]+)-([0-9]+)/([0-9*]+)";
							Pattern p = Pattern.compile(PATTERN_RANGE);
							Matcher m = p.matcher(contentRange);
							if ((!m.find()) || (m.groupCount() != 3))
							{
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_ACCESS);
								return;
							}
							// A reply that starts at another offset would splice bytes in the
							// wrong place, so the run stops and the temp file is kept.
							if (Long.parseLong(m.group(1)) != tmpFileSize) // Range開始バイトが異なる？
							{
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_ACCESS);
								return;
							}
						}
						else
						{
							// With no Content-Range the server sent the whole file, so the offset
							// and CRC restart from zero and the append flag below turns false,
							// which overwrites the temp file.
							tmpFileSize = 0;
							// 現在までのDLバイト再設定:全ファイル受信 (テンポラリファイルを破棄)
							SetByteLoaded(tmpFileSize);
							crc.reset();
						}
					}

					// 空き容量チェック
					if (fileSize <= freeSpace)
					{
						// 入出力ストリーム作成 (全ファイル受信時は上書き)
						_inputStream = new BufferedInputStream(_urlConnection.getInputStream(), 1024 * 1024);
						// Appends when resuming and truncates when starting over.
						_outputStream = new BufferedOutputStream(new FileOutputStream(tmpFilePath, tmpFileSize > 0), 1024 * 1024);

						// ファイル書き込み
						byte buffer[] = new byte[1024 * 1024];
						int receivedBytes = 0;

						while ((receivedBytes = _inputStream.read(buffer)) != -1)
						{
							//////////////////////////////////////////////////////////////////////
							// 受信したデータを書き込み
							//////////////////////////////////////////////////////////////////////
							debugLog(" received bytes: " + receivedBytes);
							_outputStream.write(buffer, 0, receivedBytes);
							// The CRC is updated with the same bytes that are written, and it is
							// published after every chunk so an interrupted run leaves a CRC
							// matching the temp data.
							crc.update(buffer, 0, receivedBytes);
							SetFileCrc(crc);
							tmpFileSize += receivedBytes;
							SetByteLoaded(tmpFileSize);
							updateDownloadPercent();
						}

						//////////////////////////////////////////////////////////////////////
						// CRCチェック
						//////////////////////////////////////////////////////////////////////
						String fileCrc = Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
						FileInfo fileInfo = getFileInfo(GetFileName());
						debugLog(" fileCrc: " + fileCrc + ", checkCrc: " + fileInfo.crc);

						// On a mismatch the temp file is deleted, so the next attempt downloads
						// from the start.
						if (fileCrc.equals(fileInfo.crc))
						{
							// ファイルのリネーム
							if (!FileRename(_activity, tempfilename, GetFileName()))
							{
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_IO);
							}
						}
						else
						{
							// テンポラリファイルの削除
							FileDelete(_activity, tempfilename);

							SetDownloadStatus(DL_STATUS_ERROR);
							SetDownloadError(DL_ERROR_NOT_MATCHED_CRC);
						}
						// The CRC is cleared after a finished attempt, whether it passed or
						// failed.
						SetFileCrc(null);
					}
					else
					{
						SetDownloadStatus(DL_STATUS_ERROR);
						SetDownloadError(DL_ERROR_NOT_ENOUGH_SPACE);
					}
				}
				else
				{
					// 416 means the requested start lies past the file's end; the temp file and
					// CRC are dropped so the next attempt fetches the whole file.
					if (statusCode == 416) // Range指定がおかしい
					{
						// テンポラリファイルの削除
						FileDelete(_activity, tempfilename);
						SetFileCrc(null);
					}
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
				}
			}
			catch (Exception e)
			{
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_CONNECT);
			}
			finally
			{
				finishConnect();
			}

			// Status is still INIT unless a step above set ERROR, so reaching here without an
			// error means success.
			if (GetDownloadStatus() != DL_STATUS_ERROR)
			{
				// 成功
				SetDownloadStatus(DL_STATUS_SUCCESS);
				SetDownloadError(DL_ERROR_NONE);
			}
		}

		private void finishConnect()
		{
			debugLog("finishConnect");
			// The output stream is closed first so its buffered bytes are written before the
			// connection is torn down.
			closeOutputStream();
			closeInputStream();
			closeConnection();
		}

		// 出力ストリームを閉じる
		private void closeOutputStream()
		{
			debugLog("closeOutputStream");
			if (_outputStream != null)
			{
				try
				{
					_outputStream.flush();
					_outputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					_outputStream = null;
				}
			}
		}

		// 入力ストリームを閉じる
		private void closeInputStream()
		{
			debugLog("closeInputStream");
			if (_inputStream != null)
			{
				try
				{
					_inputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					_inputStream = null;
				}
			}
		}

		// 接続を閉じる
		private void closeConnection()
		{
			debugLog("closeConnection");
			if (_urlConnection != null)
			{
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}
	}
}
