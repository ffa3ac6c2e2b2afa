/*
 * Stand-in for the terminal's operation log provider
 * (jp.co.dradania.caios.framework.database.operationlogprovider), which belongs to another app
 * of the terminal. It keeps real files, one folder per log type. Insert of "/<type>" appends
 * "text" (as a line) or "data" (bytes) to the type's work file. Once the work file passes
 * workFileLimit bytes it is closed into the next numbered file. Query of "/<type>/FILELIST" gives
 * FILENAME and FILESIZE for each file, newest first. openFile of "/<type>/<file>" opens one for
 * reading, and delete of "/<type>/ALL" removes the type's files. Tests register it with
 * Robolectric under its authority.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public class OperationLogProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "jp.co.dradania.caios.framework.database.operationlogprovider";
    private static final String WORKFILE = "workfile";

    /** size in bytes past which the work file becomes a numbered file */
    public int workFileLimit = 4096;

    private File mFolder;

    @Override
    public boolean onCreate() {
        mFolder = new File(getContext().getFilesDir(), "operationlogprovider");
        return true;
    }

    private File type(Uri uri) {
        File folder = new File(mFolder, uri.getPathSegments().get(0));
        folder.mkdirs();
        return folder;
    }

    /** numbered files, oldest first */
    private static String[] numbered(File folder) {
        String[] names = folder.list((dir, name) -> !name.equals(WORKFILE));
        Arrays.sort(names);
        return names;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = type(uri);
        File work = new File(folder, WORKFILE);
        String text = values.getAsString("text");
        byte[] data = text != null ? (text + "\n").getBytes(StandardCharsets.UTF_8) : values.getAsByteArray("data");
        try (FileOutputStream out = new FileOutputStream(work, true)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (work.length() > workFileLimit) {
            work.renameTo(new File(folder, String.format("%04d", numbered(folder).length + 1)));
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File folder = type(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] { "FILENAME", "FILESIZE" });
        File work = new File(folder, WORKFILE);
        if (work.isFile()) {
            cursor.addRow(new Object[] { WORKFILE, String.valueOf(work.length()) });
        }
        String[] names = numbered(folder);
        Collections.reverse(Arrays.asList(names));
        for (String name : names) {
            cursor.addRow(new Object[] { name, String.valueOf(new File(folder, name).length()) });
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(type(uri), uri.getLastPathSegment());
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getName());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (File file : type(uri).listFiles()) {
            count += file.delete() ? 1 : 0;
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
