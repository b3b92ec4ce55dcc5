/*
 * Checks that NameTemplate turns a row into a name and parses a name back into one value per key.
 * The format helper leaves two empty slots in front of the columns for the table name and the
 * operation, so column N sits at row[N + 1].
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NameTemplateTest {
    static String format(String template, String... columns) {
        String[] row = new String[columns.length + 2];
        System.arraycopy(columns, 0, row, 2, columns.length);
        return new NameTemplate(template).formatRow(row);
    }

    @Test
    void formatsARowAndParsesTheNameBack() {
        NameTemplate template = new NameTemplate("/@3(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%.2i)/@2(%s-%3s)_part$#@!~");
        String name = template.formatRow(new String[]{"tab", "A", "123345", "MAJOR", "2018-07-01 12:34:23"});
        // 123345 with %8.4i loses 123345 mod 10000 = 3345, giving 120000, which pads to 00120000.
        // With %.2i it gives 123300. At 12:34 the time is quarter 3, half 2, 12 on the 12-hour
        // clock and PM.
        assertEquals("/2018-07-01-3-2-12-PM-12/00120000-00123345-123300/MAJOR-MAJ_part$#@!~", name);

        template.parseName(name);
        Map values = template.toMap();
        // Each key keeps the value of its group's last field: 123300 for key 1, MAJ for key 2 and
        // the hour 12 for key 3.
        assertEquals(3, values.size());
        assertEquals("MAJ", values.get(2));
        assertEquals("123300", values.get(1));
        assertEquals("12", values.get(3));
        // The trailing literal segment gets its own text as its value.
        assertEquals("_part$#@!~", ((Segment) template.getSegments().get(template.getSegments().size() - 1)).getValue());
    }

    @Test
    void literalTextInsideAGroupIsKept() {
        // Literal text inside a group is written unchanged.
        assertEquals("x-abc", format("x-@1(abc)", "1"));
        NameTemplate template = new NameTemplate("@1(%4i_v)-@2(%s)");
        template.parseName(template.formatRow(new String[]{"tab", "A", "42", "AB"}));
        assertEquals(Map.of(1, "0042", 2, "AB"), template.toMap());
    }

    @Test
    void integersRoundDownAndPad() {
        // 123999 minus 123999 mod 1000 is 123000, which pads to eight digits.
        assertEquals("00123000", format("@1(%8.3i)", "123999"));
        assertEquals("0042", format("@1(%4i)", "42"));
        // A width smaller than the number never truncates it.
        assertEquals("123456", format("@1(%3i)", "123456"));
    }

    @Test
    void stringsKeepTheirFirstCharacters() {
        assertEquals("AB", format("@1(%2s)", "ABCDE"));
        // A string shorter than the width is not padded.
        assertEquals("A", format("@1(%2s)", "A"));
    }

    @Test
    void quarterHalfAndTwelveHourClockBoundaries() {
        // Midnight is 12 AM on the 12-hour clock and 00 with %H.
        assertEquals("1-1-12-AM-00", format("@1(%q-%Q-%r-%R-%H)", "2018-03-31 00:00:00"));
        assertEquals("2-1-12-PM-12", format("@1(%q-%Q-%r-%R-%H)", "2018-04-01 12:00:00"));
        assertEquals("2-1-11-AM", format("@1(%q-%Q-%r-%R)", "2018-06-30 11:59:59"));
        assertEquals("3-2-01-PM", format("@1(%q-%Q-%r-%R)", "2018-07-01 13:00:00"));
        // A date without a time is taken at midnight, and %3d pads day 7 to 007.
        assertEquals("12-AM-2018-007", format("@1(%r-%R-%y-%3d)", "2018-12-07"));
    }
}
