// Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils): file download over HttpURLConnection on a background thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each download on its own thread and posts every callback to the main looper; unlike xUtils,
 * download returns no handler for cancelling it.
 */
public class HttpUtils {
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

	public HttpUtils() {
	}

	/**
	 * autoResume: an existing target is continued with a Range request (a 200 answer starts over).
	 * autoRename: the finished file takes the name from Content-Disposition, if the server sends one.
	 */
	public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
			final RequestCallBack<File> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		new Thread(() -> {
			try {
				File file = new File(target);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				long current = autoResume && file.isFile() ? file.length() : 0;
				if (current > 0) conn.setRequestProperty("Range", "bytes=" + current + "-");
				int code = conn.getResponseCode();
				if (code == 416) throw new HttpException(code, "maybe the file has downloaded completely");
				if (code >= 300) throw new HttpException(code, conn.getResponseMessage());
				// A 200 reply ignores the Range header, so writing restarts at zero: with 500
				// bytes on disk, a 200 overwrites the file instead of appending.
				if (code != 206) current = 0;
				long length = conn.getContentLengthLong();
				long total = length < 0 ? -1 : current + length;
				if (file.getParentFile() != null) file.getParentFile().mkdirs();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, current > 0)) {
					loading(main, callBack, total, current);
					long last = SystemClock.uptimeMillis();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						current += n;
						if (SystemClock.uptimeMillis() - last >= 1000) {
							last = SystemClock.uptimeMillis();
							loading(main, callBack, total, current);
						}
					}
					loading(main, callBack, total, current);
				}
				Matcher m = FILE_NAME.matcher(String.valueOf(conn.getHeaderField("Content-Disposition")));
				if (autoRename && m.find()) {
					File renamed = new File(file.getParentFile(), m.group(1));
					if (renamed.exists()) renamed = new File(file.getParentFile(), System.currentTimeMillis() + m.group(1));
					if (file.renameTo(renamed)) file = renamed;
				}
				final ResponseInfo<File> info = new ResponseInfo<>(file, conn.getResponseMessage());
				main.post(() -> callBack.onSuccess(info));
			} catch (HttpException e) {
				main.post(() -> callBack.onFailure(e, e.getMessage()));
			} catch (IOException | RuntimeException e) {
				final HttpException he = new HttpException(e);
				main.post(() -> callBack.onFailure(he, e.getMessage()));
			}
		}).start();
	}

	private static void loading(Handler main, final RequestCallBack<File> callBack, final long total, final long current) {
		main.post(() -> callBack.onLoading(total, current, false));
	}
}
