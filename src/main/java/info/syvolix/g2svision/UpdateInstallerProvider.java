/*
 * Serves one APK, checked by size and SHA-256 digest, to other apps through a content URI built
 * from a random UUID. grantUpdate checks the file and then stores the file, checksum, size and URI
 * in static fields that the provider callbacks read. revokeGrant clears those fields. getType,
 * openFile and query accept only the exact granted URI, and openFile checks the file again before
 * opening it. Every method that touches the static fields holds the class lock or is static
 * synchronized.
 */
package info.syvolix.g2svision;

import app.diagnostics.DiagnosticsHelper;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class UpdateInstallerProvider extends ContentProvider {
    public static Context appContext;
    public static Uri grantedUri;
    public static File updateFile;
    public static String updateChecksum;
    public static long updateSize;

    @Override
    public boolean onCreate() {
        return true;
    }

    public static synchronized Uri grantUpdate(Context context, File file, String checksum,
                                        long size) throws IOException, NoSuchAlgorithmException {
        // Revoking first means a failed check below leaves no grant at all, rather than an older
        // grant still in place.
        revokeGrant();
        File expected = new File(context.getCacheDir(), "verified-update.apk");
        // Canonical forms are compared, so a path that differs only by "." or ".." segments still
        // matches, while any other file in the cache is refused.
        if (!expected.getCanonicalFile().equals(file.getCanonicalFile()) || file.length() != size)
            throw new SecurityException("Unexpected update file");
        // The digest check runs before any field is assigned, so if it throws, the state stays
        // cleared.
        DiagnosticsHelper.verifyApkDigest(DiagnosticsHelper.sha256File(file), checksum);
        appContext = context.getApplicationContext();
        updateFile = file;
        updateChecksum = checksum;
        updateSize = size;
        grantedUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updates")
                .appendPath(UUID.randomUUID().toString()).appendPath("update.apk").build();
        return grantedUri;
    }

    public static synchronized void revokeGrant() {
        if (appContext != null && grantedUri != null)
            appContext.revokeUriPermission(grantedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        grantedUri = null;
        updateFile = null;
        updateChecksum = null;
        updateSize = 0;
    }

    /**
     * Not synchronized itself; the provider callbacks call it inside the class lock so the fields
     * they read belong to the same grant.
     */
    public static void requireVerified(Uri uri) throws FileNotFoundException {
        if (grantedUri == null || !grantedUri.equals(uri) || updateFile == null || !updateFile.isFile())
            throw new FileNotFoundException("No verified update for URI");
    }

    @Override public String getType(Uri uri) {
        synchronized (UpdateInstallerProvider.class) {
            try {
                requireVerified(uri);
                return "application/vnd.android.package-archive";
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized (UpdateInstallerProvider.class) {
            // Only the exact mode "r" passes, so "rw" or "w" are refused before any file access.
            if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update");
            requireVerified(uri);
            try {
                // Size and digest are checked again at open time because the file may have changed
                // since the grant. Any failure, including the SecurityException, surfaces as the
                // FileNotFoundException that openFile declares.
                if (updateFile.length() != updateSize) throw new SecurityException("Update changed");
                DiagnosticsHelper.verifyApkDigest(DiagnosticsHelper.sha256File(updateFile), updateChecksum);
                return ParcelFileDescriptor.open(updateFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new FileNotFoundException("Update verification failed");
            }
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                               String[] args, String sortOrder) {
        synchronized (UpdateInstallerProvider.class) {
            try { requireVerified(uri); } catch (FileNotFoundException e) { return null; }
            // A null projection defaults to the two OpenableColumns most callers request.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Requested columns other than name and size get null. The name is fixed and does
                // not depend on the file on disk.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "G2-AI-VISION-update.apk"
                        : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(updateSize) : null;
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    /**
     * All write operations are refused, so the provider is read-only.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException("Read only"); }
}
