/*
 * Extracts each file entry of a zip archive into a target directory, creating parent directories
 * as needed. Entries whose resolved path leaves the target are skipped. Any exception is printed
 * and swallowed, so a caller gets no signal that extraction stopped partway.
 */
package cz.dorvezo.softphone.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.NonNull;

public class UnzipUtil {

    public static void unzip(@NonNull File zip, @NonNull File target) {
        try
        {
            // The mkdirs result is ignored, so an existing target is fine, and a target that
            // cannot be created only shows up as a later failure.
            target.mkdirs();
            // Entries must stay inside the target directory
            String targetPath = target.getCanonicalPath() + File.separator;
            FileInputStream fis = new FileInputStream(zip);
            try {
                ZipInputStream zis = null;
                try {
                    zis = new ZipInputStream(fis);
                    ZipEntry ze = null;
                    while ((ze = zis.getNextEntry()) != null)
                    {
                        File entry = new File(target, ze.getName());
                        // Canonical paths resolve "..", so an entry named "../x" lands outside
                        // targetPath and is dropped. The trailing separator keeps a sibling such
                        // as "target-other" from passing the prefix test.
                        if (!entry.getCanonicalPath().startsWith(targetPath)) {
                            continue;
                        }
                        if (!ze.isDirectory()) {
                            // Directory entries are never created by themselves; folders appear
                            // here only from the paths of files beneath them.
                            entry.getParentFile().mkdirs();
                            final FileOutputStream fileOutputStream = new FileOutputStream(entry);
                            try {
                                // Copies in 1024-byte chunks until read returns -1, which
                                // ZipInputStream does at the end of the current entry, not of the
                                // whole archive.
                                byte[] buffer = new byte[1024];
                                int count = 0;
                                while ((count = zis.read(buffer, 0, buffer.length)) != -1) fileOutputStream.write(buffer, 0, count);
                            } finally {
                                if (fileOutputStream != null) fileOutputStream.close();
                            }
                        }
                    }
                } finally {
                    if (zis != null) zis.close();
                }
            } finally {
                if (fis != null) fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
