/*
 * Stand-in for the terminal's journal provider
 * (jp.co.dradania.caios.framework.database.journalprovider), which belongs to another app of the
 * terminal. It keeps real files in its own folder. Insert of "/<file>" appends the "data" bytes,
 * query of "/FILELIST" lists the files in a FILENAME column, openFile of "/<file>" opens one for
 * reading, and delete of "/FILE/<file>" removes one. Tests register it with Robolectric under its
 * authority.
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

public class JournalProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "jp.co.dradania.caios.framework.database.journalprovider";

    private File mFolder;

    @Override
    public boolean onCreate() {
        mFolder = new File(getContext().getFilesDir(), "journalprovider");
        return mFolder.mkdirs() || mFolder.isDirectory();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try (FileOutputStream out = new FileOutputStream(new File(mFolder, uri.getLastPathSegment()), true)) {
            out.write(values.getAsByteArray("data"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "FILENAME" });
        for (String name : mFolder.list()) {
            cursor.addRow(new Object[] { name });
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File file = name == null ? null : new File(mFolder, name);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return new File(mFolder, uri.getLastPathSegment()).delete() ? 1 : 0;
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
