/*
 * Compiles a name format into an ordered list of segments: literal text, and %-fields from @n(...)
 * groups, each field built with the group's number n. formatRow joins every segment's output for a
 * row. parseName joins every segment's regexPart into one pattern and stores each captured piece
 * back into its segment. toMap then collects the values of segments whose key is not -1. main
 * prints a demonstration over sample rows.
 */
package pelteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameTemplate {
    /**
     * Order matters: parseName maps capture group i+1 to the segment at index i.
     */
    List segments = new ArrayList<>();

    static String sampleRows[][] = {
        {"tab", "A", "1", "MAJ", "2018-01-01 23:45:16"},
        {"tab", "A", "123345", "MAJOR", "2018-07-01 12:34:23"},
        {"tab", "A", "123456", "MINOR", "2018-10-10 11:33:55"}
        };

    static String keyColumns[] = {"cust_id", "cust_code", "cust_date"};
    public static void main(String[] args) {
        String format = "/@3(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%.2i)/@2(%s-%3s)_part$#@!~";
        NameTemplate template = new NameTemplate(format);
        System.out.println("Format: " + format);
        for (int i = 0; i < sampleRows.length; i++) {
            System.out.println(Arrays.asList(sampleRows[i]));
            String name = template.formatRow(sampleRows[i]);
            System.out.println("Name:" + name);
            template.parseName(name);
            for (Segment segment : (List<Segment>) template.segments) System.out.println("\t" + segment.describe());
            System.out.println();
        }
    }
    
    public NameTemplate(String format) {
        // A group is @ followed by digits, then parentheses with no ')' inside. A field is %
        // followed by optional digits and dots and one of the letters yMdqQrRHis. For example,
        // "@1(%8.4i-%8i)" gives the field "%8.4i", the literal "-" and the field "%8i".
        Pattern segPattern = Pattern.compile("@([0-9]+)\\(([^)]+)\\)");
        Pattern fieldPattern = Pattern.compile("%([0-9\\.]*)([yMdqQrRHis])");
        Matcher segMatcher = segPattern.matcher(format);
        int fmtStart = 0;

        while(segMatcher.find()) {
            int start = segMatcher.start();
            int end = segMatcher.end();
            if (start > fmtStart) {
                Segment segment = new Segment(format.substring(fmtStart, start));
                segments.add(segment);
            }
            String segment = segMatcher.group(2);
            Matcher fieldMatcher = fieldPattern.matcher(segment);
            int segFmtStart = 0;
            while (fieldMatcher.find()) {
                int fieldStart = fieldMatcher.start();
                int fieldEnd = fieldMatcher.end();
                String field = fieldMatcher.group();
                if (fieldStart > segFmtStart) {
                    Segment sseg = new Segment(segment.substring(segFmtStart, fieldStart));
                    segments.add(sseg);
                }
                if (field.startsWith("@")) segFmtStart = fieldEnd;
                else {
                    Segment sseg = new Segment(field, segMatcher.group(1));
                    segments.add(sseg);
                    segFmtStart = fieldEnd;
                }
            }
            // Literal text after the last field, or a group with no fields, is a segment too.
            if (segment.length() > segFmtStart) {
                Segment sseg = new Segment(segment.substring(segFmtStart));
                segments.add(sseg);
            }
            fmtStart = end;
        }

        // Text after the last group, such as "_part$#@!~" in the demonstration format, becomes a
        // final literal segment.
        if (format.length() > fmtStart) {
            Segment sspan = new Segment(format.substring(fmtStart));
            segments.add(sspan);
        }
    }

    
    public String formatRow(String[] row) {
        StringBuffer stringBuffer = new StringBuffer();

        for (Segment segment : (List<Segment>) segments) {
            stringBuffer.append(segment.format(row));
        }

        return stringBuffer.toString();
    }
    
    /**
     * Each regexPart is wrapped in its own capturing group. Any capturing group inside a regexPart
     * would shift the numbering used below.
     */
    public void parseName(String name) {
        StringBuilder regex = new StringBuilder();
        
        for (Segment segment : (List<Segment>) segments) {
            regex.append("(" + segment.regexPart() + ")");
        }
        Pattern patt = Pattern.compile(regex.toString());
        Matcher matcher = patt.matcher(name);
        if (!matcher.find()) throw new IllegalArgumentException("Name does not fit the template: " + name);
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = (Segment) segments.get(i);
            segment.setValue(matcher.group(i + 1));
        }
    }

    public HashMap toMap() {
        HashMap keyValues = new HashMap();
        Iterator segIt = segments.iterator();
        
        while (segIt.hasNext()) {
            Segment segment = (Segment) segIt.next();
        
            // Segments that share a key overwrite each other, so the last one in order wins.
            if (segment.key != -1) keyValues.put(segment.key, segment.getValue());
        }

        return keyValues;
    }
    
    public List getSegments() {
        return segments;
    }

}
