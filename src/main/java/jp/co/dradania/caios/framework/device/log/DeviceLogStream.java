/*
 * Reads and writes device log records of one log type through a content provider. The static
 * methods each build a content URI from the provider authority, the type and a suffix, and then
 * insert, open or delete. An instance works as one InputStream over several provider files: the
 * constructor asks for the file list, keeps the files with a positive size, and opens the first
 * one. read() then moves from file to file until every listed file is used up.
 */
package jp.co.dradania.caios.framework.device.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DeviceLogStream extends InputStream {
	// コンテントプロバイダのオーソリティ
    private static final String PROVIDER = "jp.co.dradania.caios.framework.database.operationlogprovider";
    /**
     * Log type used as the first URI path segment of every request this instance makes.
     */
    private String mType;
    /**
     * Set by streamOpen to the sum of the listed file sizes, then lowered by one for each byte
     * read returns; it can drop below zero if files grew after listing, which is why available
     * clamps it.
     */
    private int mTotalSize;
    // ファイルインデックス
    private int mFileNo = 0;
    // コンテントリゾルバ
    private ContentResolver mContentResolver;
    // 入力ストリーム
    private InputStream mInputStream;
    // ファイルリスト
    private ArrayList<String> mList = new ArrayList<String>();

	/**
	 * Builds the file list and opens the first file here, so a null cursor gives a stream that is
	 * already at end. A listed file that cannot be opened is skipped.
	 */
	public DeviceLogStream(ContentResolver resolver, String type) {
		mContentResolver = resolver;
		mType = type;
		streamOpen();
	}
	
	public static boolean write(ContentResolver resolver, String type, String string) {
		boolean response = false;
		Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(PROVIDER);
        builder.path("/" + type);
        Uri uri = builder.build();
        ContentValues cv = new ContentValues();
        cv.put("text", string);
		try {
			resolver.insert(uri, cv);
	        response = true;
	    } catch(IllegalArgumentException e) {
	    }
	    return response;
	}

	/**
	 * Same as the text overload, but stores the bytes under the "data" key.
	 */
	public static boolean write(ContentResolver resolver, String type, byte[] binary) {
		boolean response = false;
		Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(PROVIDER);
        builder.path("/" + type);
        Uri uri = builder.build();
        ContentValues cv = new ContentValues();
        cv.put("data", binary);
		try {
			resolver.insert(uri, cv);
	        response = true;
	    } catch(IllegalArgumentException e) {
	    }
	    return response;
	}

	public static InputStream workFileOpen(ContentResolver resolver, String type) {
		InputStream response = null;
		Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(PROVIDER);
        builder.path("/" + type + "/workfile");
        Uri uri = builder.build();
        try {
        	response = resolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            // FileNotFoundExceptionが発生した場合でも
            // 何もせず復帰する
        }
        return response;
	}

	/**
	 * Deletes through the /<type>/ALL path with no selection; returns false only on
	 * IllegalArgumentException.
	 */
	public static boolean deleteAll(ContentResolver resolver, String type) {
		boolean response = false;
		Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(PROVIDER);
        builder.path("/" + type + "/ALL");
        Uri uri = builder.build();
		try {
			resolver.delete(uri, null, null);
	        response = true;
	    } catch(IllegalArgumentException e) {
	    }
	    return response;
	}

	/**
	 * Lists the files at /<type>/FILELIST, fills mList and mTotalSize, and opens the first file;
	 * with no usable file mInputStream stays null.
	 */
	private void streamOpen() {
		mTotalSize = 0;
		Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(PROVIDER);
        builder.path("/" + mType + "/FILELIST");
        Uri uri = builder.build();
        // カーソルを操作する
        mFileNo = 0;
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if(cursor == null) {
        	return;
        }

        int count = cursor.getCount();
	    int filename_index = cursor.getColumnIndex("FILENAME");
	    int filesize_index = cursor.getColumnIndex("FILESIZE");
	    // Walks rows from last to first, so rows (a,10),(b,0),(c,5) give mList [c,a] and
	    // mTotalSize 15; b is dropped for its zero size, as is any row with a null size.
	    cursor.moveToLast();
	    for(int i = 0; i < count; i++) {
	    	String sSize = cursor.getString(filesize_index);
	    	if(sSize != null) {
		    	int iSize = Integer.valueOf(sSize);
		    	if(iSize > 0) {
		    		mList.add(cursor.getString(filename_index));
		    		mTotalSize += iSize;
		    	}
	    	}
	    	cursor.moveToPrevious();
	    }
	    cursor.close();
	    if(mList.size() > 0) {
	        try {
		        // The builder is reused; path() replaces the FILELIST path with the first file's
		        // name.
		        builder.scheme("content");
		        builder.authority(PROVIDER);
		        builder.path("/" + mType + "/" + mList.get(mFileNo));
				uri = builder.build();
		        mInputStream = mContentResolver.openInputStream(uri);
	    	} catch (FileNotFoundException e) {
	    		// An empty stream stands in for it, so the first read moves on to the next file.
	    		mInputStream = new ByteArrayInputStream(new byte[0]);
		    }
	    }
	}

	@Override
	public int available() throws IOException {
		// The sum of listed file sizes at open time, less the bytes read since; 0 at end of stream.
		return mInputStream == null ? 0 : Math.max(mTotalSize, 0);
	}

	@Override
	public void close() throws IOException {
		// Safe to call twice; afterwards read returns -1 and available returns 0.
		if(mInputStream != null) {
			mInputStream.close();
			mInputStream = null;
		}
	}

	@Override
	public int read() throws IOException {
		int response = -1;
		// Repeats until a byte is read or the list runs out, so empty files cost no extra calls
		// from the caller.
		for(;;) {
			if(mInputStream == null) {
				return -1;
			}
			response = mInputStream.read();
			if(response != -1) {
				mTotalSize--;
				return response;
			}
			// The finished file is closed before the next one is opened, so only one provider
			// stream is held at a time.
			mInputStream.close();
			mInputStream = null;
			mFileNo++;
			// Past the last file mInputStream stays null, so every later read returns -1 at once.
			if(mFileNo >= mList.size()) {
				return response;
			}
	        try {
	        	Uri.Builder builder = new Uri.Builder();
		        builder.scheme("content");
		        builder.authority(PROVIDER);
		        builder.path("/" + mType + "/" + mList.get(mFileNo));
		        Uri uri = builder.build();
		        mInputStream = mContentResolver.openInputStream(uri);
	    	} catch (FileNotFoundException e) {
	    		// A file that cannot be opened is skipped, and the files after it are still read.
	    		mInputStream = new ByteArrayInputStream(new byte[0]);
		    }
		}
	}
}
