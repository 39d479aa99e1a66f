/*
 * Serves one file, TTS.lexx in the app's private files directory, to other apps through openFile.
 * Every other provider operation is a stub, so data moves only as a raw file stream whose open
 * mode comes from the caller's mode string.
 */
package sia.netttsengine.ttslexx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class Cnpv extends ContentProvider
{
@Override public boolean onCreate() {return false;}

@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {return null;}

@Override public String getType(Uri uri) {return null;}

@Override public Uri insert(Uri uri, ContentValues values) {return null;}

@Override public int delete(Uri uri, String selection, String[] selectionArgs) {return 0;}

@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {return 0;}

@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
	File lexicon = new File(getContext().getFilesDir(), "TTS.lexx");
	int m = ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_CREATE;
	// Modes without "w" open read-only; MODE_CREATE makes an absent lexicon open as an empty file
	// instead of failing.
	if(mode.contains("w"))
		{
		m = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE;
		// Mixed modes such as "rw" go through parseMode as given; a pure "w" deletes the old file
		// first, so a successful delete makes writing start from an empty lexicon.
		if(mode.contains("r")) m = ParcelFileDescriptor.parseMode(mode);
		else if(!lexicon.delete()) TextNormalizer.showMessage(getContext(), "\nCan't delete");
		}
	return ParcelFileDescriptor.open(lexicon, m);
	}
}
