/*
 * Filters text lines against a regular expression, appending each line that matches in full to the
 * caller's StringBuilder followed by the platform line separator. The public grep takes a file:
 * names ending in ".zip" are opened as archives and each entry is scanned in turn, while other
 * files are read directly. Both paths feed the private stream scanner, which decodes UTF-8. The
 * pattern is compiled once in the constructor and shared by all calls.
 */
package cz.drabevex.libs.grep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Grep {
    private static final String LINE_ENDING = System.getProperty("line.separator");
    private Pattern pattern;

    public Grep(String patternStr, boolean ignoreCase){
        if (ignoreCase){
            pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        } else {
            pattern = Pattern.compile(patternStr);
        }
    }

    private void grep(InputStream is, StringBuilder out) throws IOException {
        Scanner sc = new Scanner(is, "utf-8");
        // Lines split on CRLF, LF or CR, whatever the platform separator.
        sc.useDelimiter("\r\n|\r|\n");
        while (sc.hasNext()){
            String line = sc.next();
            Matcher m = pattern.matcher(line);
            // matches() requires the whole line to match, so the pattern "foo" skips the line "foo
            // bar"; ".*foo.*" is needed to find a substring.
            if (m.matches()){
                out.append(line).append(LINE_ENDING);
            }
        }
        sc.close();
    }

    public void grep(File file, StringBuilder out) throws ZipException, IOException{
        if (file.getName().endsWith(".zip")){
            ZipFile zip = null;
            InputStream is = null;
            try {
                zip = new ZipFile(file);
                for (Enumeration<? extends ZipEntry> zipEntries = zip.entries(); zipEntries.hasMoreElements();){
                    ZipEntry entry = zipEntries.nextElement();
                    is = zip.getInputStream(entry);
                    grep(is, out);
                    // Setting the stream to null lets the finally block skip a stream that is
                    // already closed.
                    is.close(); is = null;
                }
            } finally {
                if (zip != null) zip.close();
                if (is != null) is.close();
            }
        } else {
            grep(new FileInputStream(file), out);
        }
    }
}
