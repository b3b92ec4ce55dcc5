/*
 * Names the quote character that Quoter wraps and doubles inside identifiers.
 */
package pelteno;

public enum QuoteStyle {
    BACKTICK('`');

    final char quoteChar;

    QuoteStyle(char quoteChar) {
        this.quoteChar = quoteChar;
    }
}
