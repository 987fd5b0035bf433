/*
 * Saves an object under a fixed name in the app's internal or external files with Java
 * serialisation, and loads it back. Loading never fails outright. A missing, unreadable or wrongly
 * typed file yields a fresh instance from the no-arg constructor, so the type needs one. Saving
 * logs its errors rather than throwing.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps storage objects as Java-serialised files in the app's files
 */
public final class IOUtils {

    private IOUtils() {
    }

    private static File file(final Context context, final String name, final boolean external) {
        return new File(external ? context.getExternalFilesDir(null) : context.getFilesDir(), name);
    }

    /**
     * @param external true for the app's external files, false for its internal ones
     * @return the stored object, or a new instance when there is no file or an unreadable one
     */
    public static <T> T loadStorage(final Context context, final Class<T> type, final String name,
                                    final boolean external) {
        File file = file(context, name, external);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // A stored object of another class makes cast throw, which is caught like a read
                // error.
                return type.cast(in.readObject());
            } catch (Exception e) {
                CoreLog.i("ElteNix", "Can't load " + name + ": " + e);
            }
        }
        try {
            // Also reached after a failed read; the bad file stays until the next save overwrites
            // it.
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't create " + type, e);
        }
    }

    /**
     * @param external true for the app's external files, false for its internal ones
     */
    public static void saveStorage(final Context context, final Object storage, final String name,
                                   final boolean external) {
        // Overwrites any earlier file. Every object reachable from storage must be Serializable,
        // or the save is logged as failed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, name, external)))) {
            out.writeObject(storage);
        } catch (Exception e) {
            CoreLog.i("ElteNix", "Can't save " + name + ": " + e);
        }
    }
}
