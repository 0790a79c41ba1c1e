/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent reads the extras.
 * copyToMediaStore opens the source stream, inserts a media store row in the folder matching the
 * sound type and copies the bytes through the returned uri, and that uri becomes the default for
 * the type. Any IOException along the way leads to the ERROR broadcast instead of RINGTONE_SET.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode as the default ringtone, notification or alarm sound. From the AUDIO_ITEM,
 * AUDIO_FOLDER (the playlist's assets folder) and RINGTONE_TYPE (a RingtoneManager type) extras it
 * copies the episode's audio into the media store, in the shared folder of that type, and makes the
 * copy the default sound. The audio is a bundled asset, a file on the device or the downloaded copy
 * of a remote episode. It broadcasts RINGTONE_SET, or ERROR with an ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action is this prefix plus a short name, e.g. PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "net.mivorio.dev459376.app637025.SetRingtoneService.";

    public SetRingtoneService() {
        // The name labels the service's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AUDIO_ITEM is required: only IOException is turned into the ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE falls back to the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The default changes only after the copy has succeeded, because copyToMediaStore
            // throws before returning otherwise.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // Receivers must look for ERROR_MESSAGE under AudioService.EXTRA, not under PREFIX.
            result.putExtra(AudioService.EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
        }
        // The default category lets the broadcast match receivers whose filters list it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Returns the media store's uri of the copy. A remote episode is read from the file the cache
     * downloads it to, so one not downloaded fails.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String path = item.uri;
        InputStream in;
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder: folder "shows" and uri "ep1.mp3"
            // open "shows/ep1.mp3", while a null or empty folder opens the uri as given.
            path = folder != null && folder.length() > 0 ? folder + "/" + path : path;
            in = getAssets().open(path);
        } else {
            path = item.isRemote() ? new AudioCacheMap().createPath(path) : Uri.parse(path).getPath();
            in = new FileInputStream(path);
        }
        // Any type other than alarm or notification, including combined flags, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The source file name, e.g. "ep1.mp3", becomes the display name, so the copy keeps its
        // extension.
        String name = new File(path).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // At most one of the three flags is true; a type outside the three leaves all of them
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri collection;
        // From Android 10 on, the store places the file itself under RELATIVE_PATH in shared
        // storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            // Before shared storage was scoped, the media store writes the file named by DATA.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it does not exist yet.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        }
        // The row is inserted before any byte is written, and the store returns the uri to write
        // through.
        Uri uri = getContentResolver().insert(collection, values);
        if (uri == null) {
            // The finally below is not reached yet, so the source stream is closed here before
            // throwing.
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream; only count bytes of
            // each chunk are written, since the last read is usually short.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams close even when the copy throws, and the IOException still reaches
            // onHandleIntent.
            in.close();
            out.close();
        }
        return uri;
    }
}
