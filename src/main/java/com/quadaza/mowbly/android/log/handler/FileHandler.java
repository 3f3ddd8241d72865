/*
 * Writes log output to a file through the inherited stream handling of StreamHandler. The
 * constructors open the file at once, in append mode unless told otherwise. getFile opens the
 * stream and retries once after creating missing parent directories, and setFile hands the result
 * to setWriter.
 */
package com.quadaza.mowbly.android.log.handler;

import com.quadaza.mowbly.log.handler.StreamHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileHandler extends StreamHandler {

    protected boolean append = true;
    protected String filename;

    public FileHandler(String aFilename, boolean aAppend) throws FileNotFoundException {
        super();
        filename = aFilename;
        append = aAppend;
        // Opening happens during construction, so a path that cannot be opened makes the
        // constructor throw FileNotFoundException.
        setFile(aFilename, aAppend);
    }

    public FileHandler(String aFilename) throws FileNotFoundException {
        // Defaults to appending, so existing log content is kept.
        this(aFilename, true);
    }

    public FileOutputStream getFile(String aFilename, boolean aAppend) throws FileNotFoundException {
        FileOutputStream aStream;
        try {
            aStream = new FileOutputStream(aFilename, aAppend);
        } catch (FileNotFoundException _file_not_found) {
            String aParentPath = new File(aFilename).getParent();
            if (aParentPath != null) {
                File aParentDir = new File(aParentPath);
                if (!aParentDir.exists()) {
                    if (aParentDir.mkdirs()) {
                        aStream = new FileOutputStream(aFilename, aAppend);
                    } else {
                        throw _file_not_found;
                    }
                } else {
                    throw _file_not_found;
                }
            } else {
                throw _file_not_found;
            }
        }
        return aStream;
    }

    public void setFile(String aFilename, boolean aAppend) throws FileNotFoundException {
        setWriter(getFile(aFilename, aAppend));
    }

    public void shutdown() {
        super.shutdown();
    }
}
