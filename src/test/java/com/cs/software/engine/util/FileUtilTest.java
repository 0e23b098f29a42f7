/*
 * Takes one FileUtil through its local-file life cycle. It names a file, writes content through
 * the stream that initFileStream opens, reads the file back as bytes, extension and size, copies
 * and saves it, reads it through a reader and a stream, and deletes it. A second FileUtil saves
 * from a File. Everything lives in JUnit's temporary directory, which is removed after the run.
 */
package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest
{
    @TempDir
    Path dir;

    @Test
    void writesStreamSavesCopiesReadsAndDeletesLocalFiles() throws Exception
    {
        FileUtil fileUtil = new FileUtil();
        String target = dir.resolve("out.txt").toString();
        fileUtil.setFileName(target);
        fileUtil.initFileStream("fileutil", ".tmp", true);
        fileUtil.writeFileStream("line one\n\nline two\r\n");
        fileUtil.closeFileStream();
        assertArrayEquals("line one\n\nline two\r\n".getBytes(), fileUtil.getFileBytes());
        assertEquals("txt", fileUtil.getFileExt());
        // 20 bytes: "line one" is 8, the two \n are 2, "line two" is 8 and \r\n is 2.
        assertEquals(20, fileUtil.getFileSize());

        String copy = dir.resolve("copy.txt").toString();
        // With a null source, the copy is expected to come from the file set by setFileName; the
        // later reads of the copy show its content.
        fileUtil.copyFile(null, copy);
        fileUtil.saveFileLocal(dir.resolve("local.txt").toString());
        // try-with-resources closes the reader and the stream before deleteFile runs below.
        try (BufferedReader reader = fileUtil.getBufferedReader(); InputStream in = fileUtil.getInputStream())
        {
            assertEquals("line one", reader.readLine());
            assertEquals('l', in.read());
        }

        FileUtil saved = new FileUtil();
        saved.setFileName(dir.resolve("saved.txt").toString());
        saved.saveFile(new File(copy));
        // readAllLines counts the empty line as index 1, so "line two" is index 2, with its \r\n
        // stripped.
        assertEquals("line two", Files.readAllLines(dir.resolve("saved.txt")).get(2));
        assertEquals(Files.readString(dir.resolve("local.txt")), Files.readString(dir.resolve("saved.txt")));

        fileUtil.deleteFile();
        assertFalse(new File(target).exists());
    }
}
