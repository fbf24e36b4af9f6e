package cz.dorvezo.softphone.util;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pickers' shared selection and media helpers.
 */
public class MediaUtils {

    /**
     * What the pickers picked, by media _ID, in picking order. The conversation screen sends and
     * clears it.
     */
    public static final Map<Long, GalleryItem> SELECTED_ITEMS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * The extension with its leading dot, as ".pdf"; "" when the name has none.
     */
    @NonNull
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot <= path.lastIndexOf('/') ? "" : path.substring(dot);
    }

    /**
     * The media's thumbnail scaled to sizePx, or null when there is none.
     */
    @WorkerThread
    public static Bitmap getThumbnail(long mediaId, int mediaType, int sizePx) {
        Bitmap bitmap;
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(AndroidUtil.getContext().getContentResolver(),
                    mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(AndroidUtil.getContext().getContentResolver(),
                    mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
    }
}
