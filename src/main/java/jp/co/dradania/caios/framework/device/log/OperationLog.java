/*
 * Fixes the log type to "operation" and hands each call on to DeviceLogStream.
 */
package jp.co.dradania.caios.framework.device.log;

import android.content.ContentResolver;

import java.io.InputStream;

public class OperationLog {
    // ログタイプ
    private static final String TYPE_OPERATION = "operation";

	public static InputStream getInputStream(ContentResolver resolver) {
		return new DeviceLogStream(resolver, TYPE_OPERATION);
	}

	public static boolean write(ContentResolver resolver, String string) {
		return DeviceLogStream.write(resolver, TYPE_OPERATION, string);
	}

	public static InputStream workFileOpen(ContentResolver resolver) {
		return DeviceLogStream.workFileOpen(resolver, TYPE_OPERATION);
	}

	/**
	 * The success flag from DeviceLogStream is dropped, so callers cannot tell whether the delete
	 * ran.
	 */
	public static void deleteAll(ContentResolver resolver) {
		DeviceLogStream.deleteAll(resolver, TYPE_OPERATION);
	}
}
