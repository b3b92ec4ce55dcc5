package pelteno;

public class Quoter {
    /** The name in the style's quote character, a quote character inside it doubled. */
    public static String quote(String name, QuoteStyle style) {
        String q = String.valueOf(style.quoteChar);
        return q + name.replace(q, q + q) + q;
    }

    public static String quote(String schema, String name, QuoteStyle style) {
        return quote(schema, style) + "." + quote(name, style);
    }
}
