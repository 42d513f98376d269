/*
 * Declares access to a directory of files: reading binary files by name, writing text or binary
 * files, listing text files recursively and opening child directories.
 */
package com.github.tomakehurst.wiremock.common;

import java.util.List;

public interface FileSource {
    
    public BinaryFile getBinaryFileNamed(String name);

    public void createIfNecessary();

    public FileSource child(String subDirectoryName);

    public String getPath();

    public List<TextFile> listFilesRecursively();

    public void writeTextFile(String name, String contents);

    public void writeBinaryFile(String name, byte[] contents);

    public boolean exists();

}
