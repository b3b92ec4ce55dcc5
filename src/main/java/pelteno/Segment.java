package pelteno;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * One part of a NameTemplate: a literal text, or a field such as "%8.4i" that formats the column
 * of its group's key. Types: i integer, s string, y M d H year, month, day, hour, q quarter, Q half
 * of the year, r hour on the 12-hour clock, R AM or PM.
 */
public class Segment {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    int key = -1;
    String text;
    char type;
    int width = 0;
    int precision = 0;
    String value;

    public Segment(String text) {
        this.text = text;
    }

    public Segment(String field, String key) {
        this.text = field;
        this.key = Integer.parseInt(key);
        this.type = field.charAt(field.length() - 1);
        // Width and precision are the digits before and after the dot, each optional.
        String[] sizes = field.substring(1, field.length() - 1).split("\\.", -1);
        if (!sizes[0].isEmpty()) width = Integer.parseInt(sizes[0]);
        if ((sizes.length > 1) && !sizes[1].isEmpty()) precision = Integer.parseInt(sizes[1]);
    }

    /** The field's text for the row; key N reads row[N + 1], since a row starts with table name and operation. */
    public String format(String[] row) {
        if (key == -1) return text;
        String source = row[key + 1];
        if (type == 's') return (width > 0) && (source.length() > width) ? source.substring(0, width) : source;
        if (type == 'i') {
            // A precision p rounds down to a multiple of 10^p.
            long number = Long.parseLong(source.trim());
            return pad(number - Math.floorMod(number, (long) Math.pow(10, precision)), width);
        }
        LocalDateTime time = source.length() == 10 ? LocalDate.parse(source).atStartOfDay() : LocalDateTime.parse(source, DATE_TIME);
        int month = time.getMonthValue();
        int hour = time.getHour();
        switch (type) {
            case 'y': return pad(time.getYear(), digits());
            case 'M': return pad(month, digits());
            case 'd': return pad(time.getDayOfMonth(), digits());
            case 'H': return pad(hour, digits());
            case 'q': return pad((month - 1) / 3 + 1, digits());
            case 'Q': return pad((month - 1) / 6 + 1, digits());
            case 'r': return pad(hour % 12 == 0 ? 12 : hour % 12, digits());
            default: return hour < 12 ? "AM" : "PM";
        }
    }

    /** A regex for what format produces, with no capturing group of its own. */
    public String regexPart() {
        if (key == -1) return Pattern.quote(text);
        switch (type) {
            case 'i': return "-?[0-9]+";
            case 's': return width > 0 ? ".{0," + width + "}" : ".*";
            case 'R': return "[AP]M";
            default: return "[0-9]{" + digits() + "}";
        }
    }

    /** The width of a date field: its natural width, or more when the field asks for it. */
    private int digits() {
        int natural = type == 'y' ? 4 : (type == 'q') || (type == 'Q') ? 1 : 2;
        return Math.max(natural, width);
    }

    private static String pad(long number, int width) {
        return width > 0 ? String.format("%0" + width + "d", number) : Long.toString(number);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String describe() {
        return "key " + key + (key == -1 ? " text \"" : " field \"") + text + "\" value \"" + value + "\"";
    }
}
