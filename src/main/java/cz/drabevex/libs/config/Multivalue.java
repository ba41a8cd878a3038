package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helper pro typy reprezentujici seznam hodnot nebo mapu
 * 
 * 
 */
public class Multivalue {

  public static enum QuoteStyle {
    AUTO, ALWAYS
  }

  public static String escapeValue(String val, char separator) {
    return Multivalue.escapeValue(val, separator, QuoteStyle.AUTO);
  }

  public static String escapeValue(String val, char separator, QuoteStyle quoteStyle) {
    // AUTO quotes only values containing a space, a tab, a quote or the separator. ALWAYS quotes
    // every value.
    if (quoteStyle != QuoteStyle.ALWAYS && !val.contains(" ") && !val.contains("\t") && val.indexOf(separator) == -1
        && val.indexOf('"') == -1 && val.indexOf('\'') == -1) {
      return val;
    } else {
      return Multivalue.escapeValue(val);
    }
  }

  public static String escapeValue(String val) {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again. For example, a"b becomes "a\"b".
    String escaped = val.replace("\\", "\\\\").replace("\"", "\\\"");
    return '"' + escaped + '"';
  }


  /**
   * Parsuje obsah zadane hodnoty <tt>value</tt> a vraci jeji obsah ve formatu
   * seznamu retezcu, kde hodnoty osamostatnuje podle oddelovace
   * <tt>separator</tt>. Pokud je nektera z hodnot uzavrena do uvozovek, je
   * takova hodnota pripsana do (navratove) kolekce jako jiz odueabrana z
   * uvozovek a s odstranenymi escape znaky. V pripade NULL hodnoty je vracen
   * prazdny seznam. Seznam nahodne nemuze obsahovat NULL hodnoty.
   * <ul>
   * <b>Priklad parsovani</b>
   * <li><i>Klic:</i> KOLEZEMANUZEZ</li> <li><i>Hodnota:</i>
   * alfa;beta;"gama delta";"\"super\" jmeno"</li> <li>
   * <i>Vysledek po parsrvani:</i>
   * <pre>
   * "alfa"
   * "beta"
   * "gama delta"
   * "super" jmeno
   * </pre>
   * , tedy
   * <ol>
   * <li>alfa</li>
   * <li>beta</li>
   * <li>gama delta</li>
   * <li>"super" jmeno</li>
   * </ol>
   * </ul>
   */
  public static List<String> parse(String value, char separator) {
    int i;
    List<String> ret;
    StringBuilder token;
    char c;
    ParseState state;

    if (value == null) {
      // A null value gives an immutable empty list.
      return Collections.emptyList();
    }

    ret = new ArrayList<>(10);
    token = new StringBuilder(value.length());
    state = ParseState.VALUE;

    // Quote characters are stripped wherever they appear in a token. Separators inside double or
    // single quotes do not split.
    for (i = 0; i < value.length(); i++) {
      c = value.charAt(i);
      switch (state) {
      case VALUE:
        state = handleValueChar(c, token, ret, separator);
        break;
      case QUOTED:
        state = handleQuotedChar(c, token);
        break;
      case SQUOTED:
        state = handleSQuotedChar(c, token);
        break;
      // The escaped character is kept literally. Unlike Multiline, "\n" here yields "n".
      case QUOTED_ESC:
        token.append(c);
        state = ParseState.QUOTED;
        break;
      case SQUOTED_ESC:
        token.append(c);
        state = ParseState.SQUOTED;
        break;
      }

    }

    // The last token is always added, so "" gives [""] and "a;" gives ["a", ""]. An unterminated
    // quote runs to the end of the text.
    ret.add(token.toString().trim());

    return ret;
  }

  private static ParseState handleQuotedChar(char c, StringBuilder token) {
    switch (c) {
    case '\\':
      return ParseState.QUOTED_ESC;
    case '\"':
      return ParseState.VALUE;
    default:
      token.append(c);
      return ParseState.QUOTED;
    }
  }

  private static ParseState handleSQuotedChar(char c, StringBuilder token) {
    switch (c) {
    case '\\':
      return ParseState.SQUOTED_ESC;
    case '\'':
      return ParseState.VALUE;
    default:
      token.append(c);
      return ParseState.SQUOTED;
    }
  }

  private static ParseState handleValueChar(char c, StringBuilder token, List<String> ret, char separator) {

    switch (c) {
    case '\"':
      return ParseState.QUOTED;
    case '\'':
      return ParseState.SQUOTED;
    default:
      if (c == separator) {
        // The whole token is trimmed after unquoting, so " a " in quotes also becomes "a".
        ret.add(token.toString().trim());
        token.setLength(0);
      } else {
        token.append(c);
      }
      return ParseState.VALUE;
    }
  }

  /**
   * Null and empty elements are skipped, so they never produce empty fields. A null or empty
   * collection gives "".
   */
  public static String make(Collection<? extends Object> values, char separator) {
    return Multivalue.make(values, separator, QuoteStyle.AUTO);
  }

  /**
   * Only double quotes are written, although parse also accepts single quotes.
   */
  public static String make(Collection<? extends Object> values, char separator, QuoteStyle quoteStyle) {
    StringBuilder sb;
    String v;
    if (values == null || values.isEmpty()) {
      return "";
    } else {
      sb = new StringBuilder(50 * values.size());
      for (Object o : values) {
        v = o != null ? o.toString() : "";
        if (!v.isEmpty()) {
          if (sb.length() > 0) {
            sb.append(separator);
          }
          sb.append(escapeValue(v, separator, quoteStyle));
        }
      }
    }
    return sb.toString();
  }


  enum ParseState {
    VALUE, QUOTED, QUOTED_ESC, SQUOTED, SQUOTED_ESC
  }

}
