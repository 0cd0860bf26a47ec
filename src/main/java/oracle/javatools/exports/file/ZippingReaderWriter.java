/*
 * Writes and reads text through a single-entry zip archive, using UTF-8 unless a charset is given.
 * The writer maps a path to a ".zip" sibling unless it already ends in ".zip". It deletes any
 * existing archive and opens one entry at best compression, named after the base file name. The
 * reader opens a ".zip" path and picks the entry by how many the archive holds; any other path is
 * read as plain text. Closing the returned reader or writer also closes the underlying archive.
 */
package oracle.javatools.exports.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZippingReaderWriter{
   
    /**
     * A path can reference an existing zipfile as well as not, i.e. if you provide "foo.txt" then "foo.txt.zip" as a zipfile will be created.<br>
     *
     * @param path The path to use as either the zip location or to find the zip location.
     * @return A BufferedWriter that compresses to <b>path</b>.zip<br>
     * @throws IOException
     * @see BufferedWriter
     * @see FileOutputStream
     * @see ZipOutputStream
     * @see OutputStreamWriter
     */
    public static BufferedWriter newZippingWriter(final Path path)throws IOException{
        return newZippingWriter(path, DEFAULT_ENCODING);
    }
   
   
    public static BufferedWriter newZippingWriter(final Path path, final Charset encoding)throws IOException{
        Path path_zip = path;
        // The entry name is the file name without ".zip"; e.g. notes.txt and notes.txt.zip both
        // give the archive notes.txt.zip with the entry notes.txt.
        String entry = path_zip.getFileName().toString();
        if(entry.endsWith(".zip")){
            entry = entry.substring(0, entry.length() - 4);
        }else{
            path_zip = path_zip.resolveSibling(entry + ".zip");
        }
        File file_zip = path_zip.toFile();
        file_zip.delete();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file_zip));
        zos.setLevel(Deflater.BEST_COMPRESSION);
        ZipEntry ze = new ZipEntry(entry);
        zos.putNextEntry(ze);
        // Closing this writer closes the zip stream, which finishes the entry and the archive, so
        // the file is not complete until then.
        return new BufferedWriter(new OutputStreamWriter(zos, encoding));
    }
   
   
    public static BufferedReader newUnzippingReader(final Path path)throws IOException{
        return newUnzippingReader(path, DEFAULT_ENCODING);
    }
   
   
    public static BufferedReader newUnzippingReader(final Path path, final Charset encoding)throws IOException{
        String fileName = path.getFileName().toString();
        if(fileName.endsWith(".zip")){
            ZipFile zipFile = new ZipFile(path.toFile());
            final String baseDeflated = fileName.substring(0, fileName.length() - 4);
            ZipEntry zipEntry;
            // A single entry is read whatever its name. With several, only the entry named after
            // the base name is used, e.g. data.txt for data.txt.zip. An empty archive fails.
            switch(zipFile.size()){
                case 0: zipFile.close();
                        throw new IOException("no entries found in "+path);
                case 1: zipEntry = zipFile.entries().nextElement();
                        break;
                default:zipEntry = zipFile.getEntry(baseDeflated);
                        if(zipEntry == null){
                            zipFile.close();
                            throw new IOException("entry "+baseDeflated+" not found in "+path);
                        }break;
            }
            // The ZipFile must stay open while its entry is read, so the wrapper closes it after
            // the entry stream, even when that close throws.
            return new BufferedReader(new InputStreamReader(new FilterInputStream(zipFile.getInputStream(zipEntry)){
                @Override
                public void close()throws IOException{
                    try{
                        super.close();
                    }finally{
                        zipFile.close();
                    }
                }
            }, encoding));
        }else{
            return Files.newBufferedReader(path, encoding);
        }
    }
   
   
    private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;
   
}
