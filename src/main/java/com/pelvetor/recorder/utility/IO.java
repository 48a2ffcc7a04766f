/*
 * Reads and writes a single object to a file using Java serialization. Both directions delete the
 * file when they fail, so a corrupt or half-written file is not read again later.
 */
package com.pelvetor.recorder.utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IO {

    public static @Nullable <T> T deserialize(@NonNull Class<T> aClass, @NonNull File file) {
        T data = null;
        // A missing file yields null without an error.
        if (file.exists()) {
            try (FileInputStream fileIn = new FileInputStream(file)) {
                try (ObjectInputStream in = new ObjectInputStream(fileIn)) {
                    @SuppressWarnings("unchecked") T value = (T) in.readObject();
                    data = value;
                }
            } catch (ClassNotFoundException | IOException | ClassCastException e) {
                e.printStackTrace();
                // A failed read deletes the file and the method returns null.
                file.delete();
            }
        }
        return data;
    }

    public static <T> boolean serialize(@NonNull T data, @NonNull File file) {
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            try (ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                out.writeObject(data);
                out.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any write error removes the partial file and the method returns false.
            file.delete();
        }
        return false;
    }

}
