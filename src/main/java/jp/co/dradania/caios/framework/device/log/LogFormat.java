/*
 * Formats log lines with a timestamp and tag, and turns the current call stack into text for error
 * logs.
 */
package jp.co.dradania.caios.framework.device.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFormat {
	/**
	 * ログ出力の形式化
	 */
	public static String simple(String tag, String text) {
		// '[' is not a pattern letter, so it is printed literally; a new formatter per call means
		// none is shared between threads, and it uses the default locale and time zone.
		SimpleDateFormat fmt = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS");
		// タグがnullの場合は空文字列
		if(tag == null) {
			tag = "";
		}
		if(text == null) {
			text = "";
		}
		StringBuilder response = new StringBuilder();
		response.append(fmt.format(new Date(System.currentTimeMillis())));
		response.append(" - ");
		response.append(tag);
		response.append("] ");
		response.append(text);
		return response.toString();
	}

	/**
	 * エラ－ログなどでのスタックトレースの変換
	 */
	public static String stackTrace() {
		StringBuilder response = new StringBuilder();
		boolean flg = false;
		// Output starts at the caller of stackTrace and ends with ActivityThread.main included,
		// since the frame is appended before the check; off the main thread it runs to the last
		// frame.
		for (StackTraceElement s : Thread.currentThread()
				.getStackTrace()) {
			if (flg) {
				if (response.length() > 0) {
					response.append("\n");
				}
				response.append(s.toString());
			}
			String className = s.getClassName();
			String method = s.getMethodName();
			if (className
					.equals("jp.co.dradania.caios.framework.device.log.LogFormat")
					&& method.equals("stackTrace")) {
				// LogFormat.stackTrace参照後はstackTrace()出力
				flg = true;
			} else if (className.equals("android.app.ActivityThread")
					&& method.equals("main")) {
				// android.app.ActivityThread.main参照後はstackTrace()出力終了
				flg = false;
				break;
			}
		}
		return response.toString();
	}
}
