package deviceside;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service as far as the app calls it, which Robolectric does
 * not provide: the media type of a download, and the download provider behind the URI of a
 * successful one, which answers the "_data" column with the request's destination path.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager
{
    private static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");

    /** The request's MIME type where it has one, else the type of its destination file's extension. */
    @Implementation
    protected String getMimeTypeForDownloadedFile(long id)
    {
        DownloadManager.Request request = getRequest(id);
        if (request == null)
        {
            return null;
        }
        ShadowRequest shadow = Shadows.shadowOf(request);
        if (shadow.getMimeType() != null)
        {
            return shadow.getMimeType().toString();
        }
        String name = shadow.getDestination() == null ? "" : shadow.getDestination().getLastPathSegment();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id)
    {
        DownloadManager.Request request = getRequest(id);
        if (request == null || Shadows.shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL)
        {
            return null;
        }
        ShadowContentResolver.registerProviderInternal(ALL_DOWNLOADS.getAuthority(), new DownloadProvider());
        return ContentUris.withAppendedId(ALL_DOWNLOADS, id);
    }

    /** The device's download provider: one row a download, holding its destination path. */
    private class DownloadProvider extends ContentProvider
    {
        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            DownloadManager.Request request = getRequest(ContentUris.parseId(uri));
            if (request != null && Shadows.shadowOf(request).getDestination() != null)
            {
                cursor.addRow(new Object[] {Shadows.shadowOf(request).getDestination().getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
