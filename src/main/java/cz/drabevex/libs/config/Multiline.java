package cz.drabevex.libs.config;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Enkodeni/dekodeni retezcu obsahujiciho nove radky, apostroy atd.
 * 
 */
public class Multiline {

  /** Enkoduje zadany text (videt {@link #encode(Writer, String)}) */
  public static String encode(String str) {
    // 150% of the input length is only a capacity guess for escapes.
    StringWriter wrt = new StringWriter(str.length() * 150 / 100);
    try {
      encode(wrt, str);
    } catch (IOException e) {
      /* do nothing */
    }
    return wrt.toString();
  }

  /**
   * Enkoduje zadany text do <tt>wrt</tt>. Kodovani probiha nasledovne:<br/>
   * <ul>
   * <li>"\n" se enkoduje jako "\" "n" (LF (Unix EOL) -> backslash +
   * lowercase N)</li>
   * <li>"\r" se enkoduje jako "\" "r" (CR -> backslash + lowercase R)</li>
   * <li>\ (backslash) se enkoduje jako "\" "\" (backslash -> 2 x backslash)</li>
   * <li>" se enkoduje jako "\" '"' (" -> backslash + ")</li>
   * </ul>
   */
  public static void encode(Writer wrt, String str) throws IOException {
    char c;
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      switch (c) {
      case '\n':
        wrt.append("\\n");
        break;
      case '\r':
        wrt.append("\\r");
        break;
      // Backslash must be escaped so that decode can tell "C:\new" (encoded as "C:\\new") apart
      // from an encoded newline.
      case '\\':
        wrt.append("\\\\");
        break;
      case '"':
        wrt.append("\\\"");
        break;
      default:
        wrt.append(c);
        break;
      }
    }
  }

  /** Dekoduje zadany text (videt {@link #decode(Writer, String)}) */
  public static String decode(String str) {
    StringWriter wrt = new StringWriter(str.length());
    try {
      decode(wrt, str);
    } catch (IOException e) {
      /* do nothing */
    }
    return wrt.toString();
  }

  /**
   * Dekoduje zadany text do <tt>wrt</tt>. Dekodovani probiha nasledovne:<br/>
   * <ul>
   * <li>"\" "n" se enkoduje jako "\n" (backslash + lowercase N -> LF (Unix EOL)
   * )</li>
   * <li>"\" "r" se enkoduje jako "\r" (backslash + lowercase R -> CR)</li>
   * <li>"\" "\" se enkoduje jako \ (2 x backslash -> backslash)</li>
   * <li>"\" '"' se enkoduje jako " (backslash + " -> ")</li>
   * </ul>
   */
  public static void decode(Writer wrt, String str) throws IOException {
    char c;
    boolean quoted = false;
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      // After a backslash, only n and r are translated. Any other character is kept as is without
      // the backslash, so "\x" decodes to "x".
      if (quoted) {
        switch (c) {
        case 'n':
          wrt.append('\n');
          break;
        case 'r':
          wrt.append('\r');
          break;
        default:
          wrt.append(c);
          break;
        }
        quoted = false;
      } else if (c == '\\') {
        // A trailing lone backslash produces no output.
        quoted = true;
      } else {
        wrt.append(c);
      }
    }
  }

}
