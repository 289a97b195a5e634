/*
 * Cursor over a fixed string for hand-written parsers: subclasses call read to take one character,
 * unread to step back, and eof plus skipWhitespace to drive scanning.
 */
package ch.dunes.model.type.helpers;

public class ParserReader {
  protected final String text;
  protected int currentPos;

  public ParserReader(String text) {
    super();
    this.text = text;
  }

  /**
   * Callers must check eof first, because reading past the end makes charAt throw.
   */
  protected char read() {
    return this.text.charAt(this.currentPos++);
  }

  protected void unread() {
    this.currentPos--;
  }

  protected boolean eof() {
    return this.text == null || this.currentPos >= this.text.length();
  }

  public static boolean isIdentifierStart(char ch) {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '_';
  }

  public static boolean isIdentifierPart(char ch) {
    return isIdentifierStart(ch) || (ch >= '0' && ch <= '9');
  }

  /**
   * Stops with the cursor on the first non-whitespace character by undoing the read that found it.
   */
  protected void skipWhitespace() {
    while (!eof()) {
      char ch = read();
      if (!Character.isWhitespace(ch)) {
        unread();
        break;
      }
    }
  }
}
