/*
 * Stand-in for afinal's FinalHttp (not served by any registry here): a real HTTP POST with the
 * params form-encoded in UTF-8, sent off the calling thread; the callback runs on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "FinalHttp");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Only onSuccess or onFailure is ever called here; onLoading never is, unlike afinal, where a
	 * request can report its progress through onLoading.
	 */
	@SuppressWarnings("unchecked")
	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			int status = 0;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(params.toString().getBytes(StandardCharsets.UTF_8));
				}
				status = connection.getResponseCode();
				if (status >= 400) {
					throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
				}
				final String body = read(connection.getInputStream());
				main.post(() -> callBack.onSuccess((T) body));
			} catch (final IOException e) {
				final int errorNo = status;
				main.post(() -> callBack.onFailure(e, errorNo, e.getMessage()));
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		}
	}
}
