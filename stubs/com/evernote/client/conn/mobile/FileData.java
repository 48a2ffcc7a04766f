/*
 * Stand-in for the Evernote Android SDK's FileData (com.evernote.client.conn.mobile): resource
 * data whose body stays in a file; the stand-in note store copies the file.
 */
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;

public class FileData extends Data {
    private final File mFile;

    public FileData(byte[] bodyHash, File file) {
        mFile = file;
        setBodyHash(bodyHash);
        setSize((int) file.length());
    }

    public File getFile() {
        return mFile;
    }
}
