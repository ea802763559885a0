/*
 * Serves one request by writing an HTML page to a DataSink. The page holds a hidden form that
 * echoes the request parameters and, for a POST, a script block of parent.PGOFFIOX(...) calls
 * carrying the result. The H$XMPG method reads Q$ and Q0 to Q6 from a line-based or URL-encoded
 * body and passes them to runCommand, which decodes them with parseHex and branches on the first
 * letter of the mode. Some modes hand off to other classes, and G and P read or write one byte
 * range. Every other mode scans the file in fixed-size records, testing each record with a
 * byte-coded condition program that readTop, readOr, readAnd and readValue evaluate over the
 * shared fields codeBytes, fileBuffer, scanOffset, regexes and regexSeen, which runCommand sets up
 * first.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.regex.Pattern;

final class H$XMPG {
    /**
     * When true, progress markers such as '[', ':', '(', '/' and '#' are printed to standard
     * output while a request runs.
     */
    private boolean debug = false;
    /**
     * Condition program decoded from Q3, with eight spare zero bytes after it so a 0x00 end opcode
     * follows the last entry; an empty program therefore matches every record. Modes G and P
     * instead read an offset from bytes 1-3 and a length from bytes 6-7.
     */
    private byte[] codeBytes;
    /**
     * Bytes of the chunk being scanned, or of the range read by mode G; a condition's field offset
     * is added to scanOffset to index into it.
     */
    private byte[] fileBuffer;
    private Pattern[] patterns;
    /**
     * Index of the regex condition being evaluated. readTop resets it to -1, and readValue raises
     * it for every regex entry it passes, whether tested or skipped. A condition's index is
     * therefore its order in the program, and that index selects its cached string in regexes.
     */
    private int regexSeen;
    /**
     * Cache of built regex strings, one slot per possible 8-byte entry. Each slot is filled on
     * first use and reused for every later record of the same scan.
     */
    private String[] regexes;
    /**
     * Start of the current record in fileBuffer; runCommand sets it before evaluating each record.
     */
    private int scanOffset;
    /**
     * Receives every byte of the response page.
     */
    private DataSink writer;

    /**
     * Stores the sink; the rest of the state is set by runCommand for each request.
     */
    H$XMPG(DataSink dataSink) {
        this.writer = dataSink;
    }

    /**
     * Decodes %XX escapes and '+' as UTF-8 form data. Any failure, such as a malformed escape,
     * returns the input unchanged.
     */
    private final String decodeUrl(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Finds name in a URL-encoded body only when an '&' comes before it and another '&' ends its
     * value, so a first or last pair without those delimiters is not found. skip is the length of
     * '&name='. Example: text '&Q0=R&Q1=x&' with name 'Q0' gives index 0, skip 4 and value 'R'. A
     * missing name or a missing closing '&' yields an empty string.
     */
    private final String getQueryParam(String text, String name) {
        int skip = 1 + name.length() + 1;
        int indexOf = text.indexOf(new StringBuffer().append("&").append(name).append("=").toString());
        if (indexOf >= 0) {
            int indexOf2 = text.substring(indexOf + skip).indexOf("&");
            if (indexOf2 >= 0) {
                return decodeUrl(text.substring(indexOf + skip, (indexOf + skip) + indexOf2));
            }
        }
        return "";
    }

    /**
     * Removes one trailing carriage return, as left by CRLF line endings.
     */
    private final String stripCarriageReturn(String str) {
        if (str.endsWith("\r")) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Finds 'name=' at the start of a line in a text body and returns the rest of that line
     * without a trailing CR. The fixed 4 is the length of a newline, a two-character name and '=';
     * every caller passes a two-character name. A value is found only when a newline follows it;
     * otherwise the result is an empty string.
     */
    private final String getLineParam(String text, String name) {
        int indexOf = text.indexOf(new StringBuffer().append("\n").append(name).append("=").toString());
        if (indexOf >= 0) {
            int indexOf2 = text.substring(indexOf + 4).indexOf("\n");
            if (indexOf2 >= 0) {
                return stripCarriageReturn(text.substring(indexOf + 4, indexOf + 4 + indexOf2));
            }
        }
        return "";
    }

    // A result carries the next program position in its low 24 bits and
    // a nonzero top byte when the expression matched.
    private final int readValue(int n, boolean skipOnly) {
        // Only the low 24 bits are a position; callers may pass a packed result.
        n &= 0xffffff;

        int opcode = 0xff & codeBytes[n];

        // 0x00 ends the program and 0xE0 closes a group. Both count as a match and leave the
        // position on that byte, so the AND and OR loops above stop there.
        if (opcode == 0x00 || opcode == 0xe0) {
            return -0x1000000 | n;
        }

        // 0x80 and 0x90 open a group: its contents are evaluated as a full OR expression from the
        // next byte, and a closing 0xE0 is stepped over so the caller continues after the group.
        if (opcode == 0x80 || opcode == 0x90) {
            int inner = readOr(n + 1, skipOnly);
            boolean matched = (inner & ~0xffffff) != 0;

            int end = inner & 0xffffff;

            return (matched ? -0x1000000 : 0) | ((0xff & codeBytes[end]) == 0xe0 ? end + 1 : end);
        }

        // Any other byte starts an 8-byte condition header. Bytes 2-3 hold the field offset within
        // the record, the top nibble of byte 4 holds the test, bytes 6-7 hold the operand length,
        // and the operand follows the header. A nibble of exactly 0x8 tests exact equality, 0xF a
        // wildcard regex, and any other nibble with bit 0x10 a case-insensitive text compare; the
        // rest compare raw bytes.
        int flags = (0xff & codeBytes[n + 4]) << 24;
        int offset = ((0xff & codeBytes[n + 2]) << 8 | (0xff & codeBytes[n + 3])) + scanOffset;
        int length = (0xff & codeBytes[n + 6]) << 8 | (0xff & codeBytes[n + 7]);
        n += 8;
        int afterEnd = n + length;

        // every pattern condition, skipped or not, counts for the index of its compiled pattern
        if ((flags & 0xf0000000) == 0xf0000000) ++regexSeen;

        // In a skipped branch the condition is not tested; the set top byte only lets the walk
        // continue, so only the position in this value is meaningful.
        if (skipOnly) {
            return 0xff000000 | afterEnd;
        }

        // Exact equality, byte for byte; the first differing byte ends the test as a miss.
        if ((flags & 0xf0000000) == 0x80000000) {
            while (length > 0) {
                if ((0xff & fileBuffer[offset]) != (0xff & codeBytes[n])) return afterEnd;
                ++n; ++offset; --length;
            }
            return 0x80000000 | afterEnd;
        }

        // Wildcard match on letters and digits; the pattern string is built once per condition
        // index and then taken from regexes.
        if ((flags & 0xf0000000) == 0xf0000000) {
            try {
                if (regexes[regexSeen] == null) {
                    // (?iu) makes the pattern case-insensitive with Unicode case folding. In both
                    // forms, $, @, ^ and § become '#', the characters * + , - . / \ _ | become the
                    // wildcard '?', and anything else that is not a letter, digit or '#' is
                    // dropped.
                    String s = "(?iu)";

                    // An operand starting with '+' means its letters and digits must appear in
                    // that order, with anything between and after them. Example: '+AB' becomes
                    // '?AB', then '?[^A]*A[^B]*B', then '[^A]*A[^B]*B', and with prefix and suffix
                    // '(?iu)[^A]*A[^B]*B.*'.
                    if (codeBytes[n] == '+') {
                        s = s + new String(codeBytes, n, length, "ISO-8859-1")
                            .replaceAll("[\\x24\\x40\\x5E\\xA7]", "#")
                            .replaceAll("[\\x2A-\\x2F\\x5C\\x5F\\x7C]", "?")
                            .replaceAll("[^\\x2D\\x3F#0-9A-Za-z]", "")
                            .replaceAll("([^\\x3F])", "[^$1]*$1")
                            .replaceAll("[\\x3F]", "")
                            + ".*";
                    } else {
                        // Otherwise each run of '?' becomes '.*' and the rest must match
                        // literally, because String.matches anchors both ends. Example: 'AB*C'
                        // becomes 'AB?C' and then '(?iu)AB.*C', which matches 'ABXC' but not
                        // 'XABC' or 'ABCX'.
                        s = s + new String(codeBytes, n, length, "ISO-8859-1")
                            .replaceAll("[\\x24\\x40\\x5E\\xA7]", "#")
                            .replaceAll("[\\x2A-\\x2F\\x5C\\x5F\\x7C]", "?")
                            .replaceAll("[^\\x2D\\x3F#0-9A-Za-z]", "")
                            .replaceAll("[\\x3F]([^\\x3F]*)", ".*$1")
                            .replaceAll("[\\x3F]+", ".*");
                    }

                    regexes[regexSeen] = s;
                }

                // The record field is normalised the same way before matching: $, @, ^ and §
                // become '#', and everything but letters, digits and '#' is removed.
                String sample = new String(fileBuffer, offset, length, "ISO-8859-1");

                sample = sample
                    .replaceAll("[\\x24\\x40\\x5E\\xA7]", "#")
                    .replaceAll("[^#0-9A-Za-z]", "");

                // A regex condition's flag nibble is 0xF, so a match keeps a nonzero top byte and
                // a miss gives zero.
                int rxResult = flags & (sample.matches(regexes[regexSeen]) ? -0x1000000 : 0);

                return rxResult | afterEnd;
            } catch (Exception ignore) {
                // Any exception, such as a field that runs past the end of fileBuffer, counts as a
                // miss.
                return 0 | afterEnd;
            }
        }

        // Case-insensitive text comparison. The nibble bits 0x80, 0x40 and 0x20 choose which
        // outcome counts as a match: equal, field less than operand, or field greater than
        // operand. Example: flags 0xD0 comparing field 'abc' with operand 'ABD' gives cmp < 0, so
        // 0x40000000 survives the mask and the condition holds.
        if ((flags & 0x10000000) == 0x10000000) {
            try {
                int cmp = new String(fileBuffer, offset, length, "ISO-8859-1")
                    .compareToIgnoreCase(new String(codeBytes, n, length, "ISO-8859-1"));

                return ((cmp < 0) ? 0x40000000 : ((cmp > 0) ? 0x20000000 : 0x80000000)) & flags | afterEnd;
            } catch (Exception ex) {
                // fall through
            }
        }

        // Unsigned byte comparison, most significant byte first, decided at the first differing
        // byte. Example: with flags 0xA0 (equal or greater), field byte 0x42 against operand 0x41
        // returns 0x20000000, a match; with flags 0xC0 the same bytes return 0, a miss.
        while (length > 0) {
            int fVal = 0xff & fileBuffer[offset];
            int cVal = 0xff & codeBytes[n];

            if (fVal < cVal) {
                return 0x40000000 & flags | afterEnd;
            }

            if (fVal > cVal) {
                return 0x20000000 & flags | afterEnd;
            }

            ++n; ++offset; --length;
        }

        // All bytes are equal, or the length is zero: the condition matches only if the equal bit
        // 0x80 is set.
        return (flags & 0x80000000) | afterEnd;
    }


    /**
     * Evaluates a chain of terms joined by AND connectors and returns the packed match flag and
     * position. A connector byte 0xA0 or 0xB0 continues the chain. Once a term fails, the
     * remaining terms are only walked with skipOnly set, so the position still reaches the end of
     * the chain while the result stays false.
     */
    private final int readAnd(int start, boolean skipOnly) {
        int value = readValue(start & 0xffffff, skipOnly);
        int matched = (value & -0x1000000) != 0 ? -0x1000000 : 0;
        int pos = value & 0xffffff;
        while ((codeBytes[pos] & 0xef) == 160) {
            // codeBytes is signed, so 0xB0 >> 4 is -5 and its low bit 1 steps past a separate
            // connector byte. 0xA0 gives -6 and bit 0, which leaves pos on the connector so that
            // it becomes the first byte of the next condition's header.
            int next = readValue(pos + (codeBytes[pos] >> 4 & 1), (matched & -0x1000000) == 0);
            matched = matched & ((next & -0x1000000) != 0 ? -0x1000000 : 0);
            pos = next & 0xffffff;
        }
        return matched | pos;
    }

    /**
     * Same walk for OR: 0xC0 or 0xD0 joins the next AND chain, with 0xC0 serving as the first byte
     * of that chain's first header and 0xD0 as a separate byte, chosen by the same bit 4.
     */
    private final int readOr(int start, boolean skipOnly) {
        int value = readAnd(start & 0xffffff, skipOnly);
        int matched = (value & -0x1000000) != 0 ? -0x1000000 : 0;
        int pos = value & 0xffffff;
        while ((codeBytes[pos] & 0xef) == 192) {
            // Once a chain has matched, later chains are only walked with skipOnly set, and OR
            // keeps the result true.
            int next = readAnd(pos + (codeBytes[pos] >> 4 & 1), (matched & -0x1000000) != 0);
            matched = matched | ((next & -0x1000000) != 0 ? -0x1000000 : 0);
            pos = next & 0xffffff;
        }
        return matched | pos;
    }

    /**
     * Top level of the program: OR expressions separated by 0xF0 must all hold. Example: for 'A
     * 0xF0 B' with A false, the result is a miss and B is never read. Callers use only the flag
     * byte, so an early return with the position just past the separator is enough.
     */
    private final int readTop(int start, boolean skipOnly) {
        // Regex indexes restart for each record, so the same condition finds the same cached
        // string every time.
        this.regexSeen = -1;
        int value = readOr(start & 0xffffff, skipOnly);
        int matched = (value & -0x1000000) != 0 ? -0x1000000 : 0;
        int pos = value & 0xffffff;
        while ((codeBytes[pos] & 0xff) == 240) {
            pos = pos + 1;
            // An earlier failure ends evaluation without reading the rest of the program.
            if ((matched & -0x1000000) == 0) {
                return 0 | pos;
            }
            int next = readOr(pos, skipOnly);
            matched = (next & -0x1000000) != 0 ? -0x1000000 : 0;
            pos = next & 0xffffff;
        }
        return matched | pos;
    }

    private final void writeBytesRange(byte[] bytes, int start, int count) throws IOException {
        int k = 0;
        while (k < count) {
            this.writer.data(bytes[k + start]);
            k++;
        }
    }

    private final void writeBytes(byte[] bytes) throws IOException {
        int k = 0;
        int length = bytes.length;
        while (k < length) {
            this.writer.data(bytes[k]);
            k++;
        }
    }

    /**
     * Passes each UTF-16 char of str to the sink's data method one at a time.
     */
    private final void writeText(String str) throws IOException {
        int k = 0;
        while (k < str.length()) {
            this.writer.data(str.charAt(k));
            k++;
        }
    }

    // Copies letters and digits and writes every other byte as a \xHH escape.
    private final int hexEscape(byte[] out, int outStart, byte[] src, int srcOffset, int count) {
        // Copies letters and digits and writes each other byte as a \xHH escape; bytes 0x80 and
        // above are signed and negative, so they are escaped too.
        int outLen = 0;
        int k = 0;
        while (k < count) {
            // One input byte takes at most four output bytes, so callers size out as four times
            // the count plus slack. Example: a space 0x20 becomes the four bytes \x20.
            if (src[srcOffset + k] < 48 || ((src[srcOffset + k] > 57 && src[srcOffset + k] < 65) || ((src[srcOffset + k] > 90 && src[srcOffset + k] < 97) || src[srcOffset + k] > 122))) {
                out[outLen] = 92;
                out[outLen + 1] = 120;
                outLen += 2;
                // The high nibble comes from the sign-extended byte masked with 0xF0, so byte 0xE9
                // still yields 'E' and then '9'.
                out[outLen] = (byte) "0123456789ABCDEF".charAt((src[srcOffset + k] & 0xf0) >> 4);
                outLen++;
                out[outLen] = (byte) "0123456789ABCDEF".charAt(src[srcOffset + k] & 0xf);
                outLen++;
            } else {
                out[outLen] = src[srcOffset + k];
                outLen++;
            }
            k++;
        }
        return outLen;
    }

    // Runs the overlay entries (8-byte header followed by data) against one record.
    private final int applyOverlay(byte[] record, int recordOffset, int recordLength, byte[] overlay, int overlayLength) {
        // Entries are applied in order, so a change made by one entry is visible to the ones after
        // it.
        int pos = 0;
        while (pos < overlayLength) {
            // Each entry uses the condition header layout: bytes 2-3 hold the field offset in the
            // record, the top nibble of byte 4 the operation, bytes 6-7 the length, and that many
            // data bytes follow. pos moves to the next entry before the operation runs.
            int fieldPos = (overlay[pos + 2] & 0xFF) * 256 + (overlay[pos + 3] & 0xFF);
            int fieldLen = (overlay[pos + 6] & 0xFF) * 256 + (overlay[pos + 7] & 0xFF);
            byte opcode = (byte) (0xF0 & overlay[pos + 4]);
            int dataStart = pos + 8;
            pos = dataStart + fieldLen;
            // fieldEnd and dataEnd point at the last byte, because the arithmetic operations work
            // on big-endian numbers from the least significant byte up.
            int fieldEnd = recordOffset + fieldPos + fieldLen - 1;
            int dataEnd = dataStart + fieldLen - 1;
            switch (opcode) {
                // 0xA0 adds the data to the field as unsigned big-endian numbers; the final carry
                // is dropped, so the sum wraps to the field length. Example: field 00 FF plus data
                // 00 01 gives 01 00.
                case (byte) 0xA0: {
                    int carry = 0;
                    for (int k = 0; k < fieldLen; k++) {
                        int sum = (record[fieldEnd - k] & 0xFF) + (overlay[dataEnd - k] & 0xFF) + carry;
                        record[fieldEnd - k] = (byte) sum;
                        carry = sum >> 8;
                    }
                    break;
                }
                // 0xB0 subtracts by adding the complement of the data with an initial carry of 1,
                // wrapping the same way. Example: field 01 00 minus 00 01 gives 00 FF.
                case (byte) 0xB0: {
                    int carry = 1;
                    for (int k = 0; k < fieldLen; k++) {
                        int sum = (record[fieldEnd - k] & 0xFF) + (overlay[dataEnd - k] & 0xFF ^ 0xFF) + carry;
                        record[fieldEnd - k] = (byte) sum;
                        carry = sum >> 8;
                    }
                    break;
                }
                // 0xE0 computes field minus data the same way without storing it; diff starts at
                // 256 so the first carry is 1. After the loop diff holds the most significant byte
                // of the difference, and the field is zeroed if that byte's top bit is set.
                // Example: one-byte field 05 against data 07 gives 0xFE and becomes 00, while
                // field 07 against data 05 gives 0x102 and is kept.
                case (byte) 0xE0: {
                    int diff = 256;
                    for (int k = 0; k < fieldLen; k++) {
                        diff = (record[fieldEnd - k] & 0xFF) + (overlay[dataEnd - k] & 0xFF ^ 0xFF) + (diff >> 8);
                    }
                    if ((diff & 0x80) != 0) {
                        for (int k = 0; k < fieldLen; k++) {
                            record[fieldEnd - k] = 0;
                        }
                    }
                    break;
                }
                // 0xF0 applies the opposite test: the field is zeroed when the top bit of that
                // difference byte is clear, as for field 07 against data 05.
                case (byte) 0xF0: {
                    int diff = 256;
                    for (int k = 0; k < fieldLen; k++) {
                        diff = (record[fieldEnd - k] & 0xFF) + (overlay[dataEnd - k] & 0xFF ^ 0xFF) + (diff >> 8);
                    }
                    if ((diff & 0x80) == 0) {
                        for (int k = 0; k < fieldLen; k++) {
                            record[fieldEnd - k] = 0;
                        }
                    }
                    break;
                }
                // 0x00 copies the field into the entry's own data bytes. The overlay array changes
                // in place, so the copy remains for later entries and for later records.
                case 0x00:
                    for (int k = 0; k < fieldLen; k++) {
                        overlay[dataStart + k] = record[recordOffset + fieldPos + k];
                    }
                    break;
                case 0x10: {
                    // takes the data of the preceding entry
                    int previousStart = dataStart - fieldLen - 8;
                    // previousStart is the preceding entry's data only when that entry has the
                    // same length as this one; paired with a 0x00 entry, this moves one field's
                    // bytes into another field.
                    for (int k = 0; k < fieldLen; k++) {
                        record[recordOffset + fieldPos + k] = overlay[previousStart + k];
                    }
                    break;
                }
                // 0x20 stores the data bytes into the field.
                case 0x20:
                    for (int k = 0; k < fieldLen; k++) {
                        record[recordOffset + fieldPos + k] = overlay[dataStart + k];
                    }
                    break;
                // 0x40, 0x60 and 0x70 combine field and data byte by byte with AND, OR and XOR.
                case 0x40:
                    for (int k = 0; k < fieldLen; k++) {
                        record[recordOffset + fieldPos + k] &= overlay[dataStart + k];
                    }
                    break;
                case 0x60:
                    for (int k = 0; k < fieldLen; k++) {
                        record[recordOffset + fieldPos + k] |= overlay[dataStart + k];
                    }
                    break;
                case 0x70:
                    for (int k = 0; k < fieldLen; k++) {
                        record[recordOffset + fieldPos + k] ^= overlay[dataStart + k];
                    }
                    break;
                // Other nibbles change nothing, but their data is still stepped over.
                default:
                    break;
            }
        }
        // recordLength comes back unchanged; the writes are bounded only by fieldPos and fieldLen.
        return recordLength;
    }

    /**
     * Decodes text into out. '%' or 'J' starts an escape whose next two characters are hex digits,
     * and any other character is stored as its low byte. A digit's value is its low four bits,
     * plus 9 for letters, so 'A' and 'a' both give 10. Example: '%41B' gives 0x41 and 'B', length
     * 2. The result is never longer than the text, so callers size out to the text length, and an
     * unfinished escape at the end is dropped.
     */
    private final int parseHex(byte[] out, String text) {
        int i = 0;
        int pendingDigits = 0;
        int len = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '%' || text.charAt(i) == 'J') {
                out[len] = 0;
                pendingDigits = 2;
            } else if (pendingDigits <= 0) {
                out[len] = (byte) text.charAt(i);
                len++;
            } else {
                out[len] = (byte) ((out[len] * 16) + (text.charAt(i) & 0xf));
                if (text.charAt(i) > '9') {
                    out[len] = (byte) (out[len] + 9);
                }
                pendingDigits--;
                if (pendingDigits == 0) {
                    len++;
                }
            }
            i++;
        }
        return len;
    }

    private final String runCommand(String filePath, String mode, String efile, String offset,
                                    String codeTxt, String recordText, String overlayText, String dataText) throws java.io.IOException {

        // Only the first letter of mode picks the branch; the caller replaces an empty mode with
        // '-'.
        byte command = (byte) mode.charAt(0);
        boolean done = false;
        RandomAccessFile raf = null;
        // Record length in bytes; it stays 1 when the file has no recognised header.
        int blockCount = 1;
        // Counts records changed by the overlay in modes V and W.
        int patched = 0;

        try {
            if (debug) System.out.print(":");

            // efile is hex-decoded and passed with filePath to SessionApplet.goSpec, whose result
            // is the path every file branch opens.
            byte[] eFileBytes = new byte[efile.length()];
            int eFileLen = parseHex(eFileBytes, efile);
            String cleanPath = SessionApplet.goSpec(
                    filePath,
                    "U",
                    new String(eFileBytes, 0, eFileLen, "ISO-8859-1")
            );

            parseHex(new byte[offset.length()], offset);
            codeBytes = new byte[codeTxt.length() + 8];

            int codeLen = parseHex(codeBytes, codeTxt);
            byte[] recordBytes = new byte[recordText.length()];
            int recordLength = parseHex(recordBytes, recordText);
            byte[] overlayBytes = new byte[overlayText.length()];
            int overlayLength = parseHex(overlayBytes, overlayText);
            byte[] dataBytes = new byte[dataText.length()];
            int dataLength = parseHex(dataBytes, dataText);
            int dataIndex = 0;

            // Every branch reports through parent.PGOFFIOX(...) calls written to the sink, and
            // each return value is an empty string.
            switch (command) {

                // Modes B to E pass the decoded values to SessionApplet.doProc, except the
                // overlay, which is passed as raw text. The returned string becomes the call's
                // arguments.
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                    writeText("parent.PGOFFIOX(" + SessionApplet.doProc(
                                    filePath,
                                    mode,
                                    cleanPath,
                                    offset,
                                    new String(codeBytes, 0, codeLen, "ISO-8859-1"),
                                    new String(recordBytes, 0, recordLength, "ISO-8859-1"),
                                    overlayText,
                                    new String(dataBytes, 0, dataLength, "ISO-8859-1")
                            ) + ");");
                    return "";

                // Mode F does the same through a new H$XMDA instance.
                case 'F':
                    writeText("parent.PGOFFIOX(" + new H$XMDA().H$MDAQ(
                                    filePath,
                                    mode,
                                    cleanPath,
                                    offset,
                                    new String(codeBytes, 0, codeLen, "ISO-8859-1"),
                                    new String(recordBytes, 0, recordLength, "ISO-8859-1"),
                                    overlayText,
                                    new String(dataBytes, 0, dataLength, "ISO-8859-1")
                            ) + ");");
                    return "";

                // Mode O splits the data on runs of tabs and passes the fields to a Dispatcher
                // writing to the same sink; the returned string becomes the call's arguments.
                case 'O':
                    if (debug) System.out.println("XXX: " + new String(dataBytes, 0, dataLength, "ISO-8859-1"));
                    Dispatcher dispatch = new Dispatcher(writer);
                    writeText("parent.PGOFFIOX(" + dispatch.meta(new String(dataBytes, 0, dataLength, "ISO-8859-1").split("[\t]+")) + ");");
                    return "";

                // Mode G returns one byte range: a 24-bit big-endian start from code bytes 1-3 and
                // a 16-bit length from bytes 6-7, shortened at the end of the file. A start past
                // the end gives a negative length and the code -11; a missing or unreadable file
                // gives -12.
                case 'G': {
                    File fileObj = new File(cleanPath);
                    if (!fileObj.exists() || !fileObj.isFile() || !fileObj.canRead()) {
                        writeText("parent.PGOFFIOX(-12,'');");
                        return "";
                    }

                    long payloadSize = fileObj.length();
                    long readStart = ((codeBytes[1] & 0xFF) * 256 * 256) + ((codeBytes[2] & 0xFF) * 256) + (codeBytes[3] & 0xFF);
                    int readLength = ((codeBytes[6] & 0xFF) * 256) + (codeBytes[7] & 0xFF);

                    if (readStart + readLength > payloadSize) {
                        readLength = (int) (payloadSize - readStart);
                    }
                    if (readLength < 0) {
                        writeText("parent.PGOFFIOX(-11,'');");
                        return "";
                    }

                    raf = new RandomAccessFile(fileObj, "r");
                    fileBuffer = new byte[readLength];
                    raf.seek(readStart);
                    raf.read(fileBuffer, 0, readLength);
                    raf.close();

                    // Four output bytes per input byte, as hexEscape can need, plus slack.
                    byte[] textBuffer = new byte[readLength * 4 + 96];
                    int textLen = hexEscape(textBuffer, 0, fileBuffer, 0, readLength);

                    // Code 4 carries the escaped bytes, and the following 0 ends the reply.
                    writeText("parent.PGOFFIOX(4,'");
                    writeBytesRange(textBuffer, 0, textLen);
                    writeText("');");
                    writeText("parent.PGOFFIOX(0,'');");
                    return "";
                }

                // Mode P overwrites the file from the 24-bit start in code bytes 1-3 with all
                // decoded data bytes; RandomAccessFile extends the file if the write runs past its
                // end.
                case 'P': {
                    File fileObj = new File(cleanPath);

                    if (!fileObj.exists() || !fileObj.isFile() || !fileObj.canWrite()) {
                        writeText("parent.PGOFFIOX(-12,'');");
                        return "";
                    }

                    long writeStart = ((codeBytes[1] & 0xFF) * 256 * 256) + ((codeBytes[2] & 0xFF) * 256) + (codeBytes[3] & 0xFF);

                    raf = new RandomAccessFile(fileObj, "rw");
                    raf.seek(writeStart);
                    raf.write(dataBytes, 0, dataLength);
                    raf.close();

                    writeText("parent.PGOFFIOX(0,'');");
                    return "";
                }

                // Every other mode, including '-', scans the file in records of blockCount bytes
                // and in chunks of at most 131072 bytes (256 * 512). R and S list matching
                // records, T looks for any match, U fills matching or all-zero records with data,
                // and V and W apply the overlay to matches.
                default: {
                    if (debug) System.out.print("(");

                    File fileObj = new File(cleanPath);
                    if (!fileObj.exists() || !fileObj.isFile() || !fileObj.canRead()) {
                        writeText("parent.PGOFFIOX(-12,'');");
                        return "";
                    }

                    long payloadSize = fileObj.length();

                    if (debug) System.out.println(" fix=");
                    if (debug) System.out.println(payloadSize);
                    long startOffset = 0;
                    // Only R and S resume from a start offset, read as a decimal number from Q2 as
                    // sent rather than hex-decoded; an unparsable value starts the scan at 0.
                    if (command == 'R' || command == 'S') {
                        try {
                            startOffset = Integer.parseInt(offset);
                        } catch (Exception ignored) {
                        }
                    }
                    int chunkLen = (int) Math.min(payloadSize - startOffset, 256 * 512);
                    if (chunkLen <= 0) {
                        writeText("parent.PGOFFIOX(0,'');");
                        return "";
                    }

                    // R, S and T only read; the other modes open the file for writing.
                    raf = new RandomAccessFile(fileObj, (command == 'R' || command == 'S' || command == 'T') ? "r" : "rw");

                    if (payloadSize >= 256) {
                        byte[] header = new byte[256];
                        raf.seek(0);
                        raf.read(header, 0, header.length);

                        // A file of at least 256 bytes whose first byte is 0 and whose second byte
                        // has high nibble 0x9 stores its record length big-endian in bytes 46-47.
                        if (header[0] == 0 && (header[1] & 0xF0) == 0x90) {
                            blockCount = ((header[46] & 0xFF) * 256) + (header[47] & 0xFF);
                        }
                    }

                    // A zero length from the header is raised to 1 so that pos always advances.
                    if (blockCount < 1) blockCount = 1;

                    // Sized for one escaped record at up to four bytes per record byte.
                    byte[] textBuffer = new byte[blockCount * 4 + 96];
                    int totalWrites = 0;
                    // R and S stop after the chunk in which their output grows past the first
                    // chunk's length, and leave the rest for a resumed request.
                    int outputLimit = chunkLen;

                    fileBuffer = new byte[chunkLen + blockCount];

                    // One regex slot per possible 8-byte entry, kept for the whole scan.
                    regexes = new String[codeLen >> 3];
                    patterns = new Pattern[codeLen >> 3];
                    regexSeen = -1;

                    int foundCount = 0;
                    do {
                        if (debug) System.out.print("/");
                        raf.seek(startOffset);
                        // the whole buffer: a record that starts before chunkLen ends past it
                        raf.read(fileBuffer, 0, fileBuffer.length);

                        // skip the file header on the first chunk
                        int pos = 0;
                        if ((startOffset == 0 && fileBuffer[0] == 0 && (fileBuffer[1] & 0xF0) == 0x90))
                            pos += 256;

                        // When the second byte is exactly 0x93, a further skip stored big-endian
                        // in header bytes 52-55 is added.
                        if ((startOffset == 0 && fileBuffer[0] == 0 && fileBuffer[1] == ((byte) 0x93)))
                            pos = pos
                                    + (fileBuffer[52] & 0xFF) * 256 * 256 * 256
                                    + (fileBuffer[53] & 0xFF) * 256 * 256
                                    + (fileBuffer[54] & 0xFF) * 256
                                    + (fileBuffer[55] & 0xFF);

                        // Scan through records
                        for (; pos < chunkLen; pos += blockCount) {
                            // Conditions read fields relative to pos. Evaluation starts at program
                            // byte 0, and only the flag byte of the result is kept.
                            scanOffset = pos;
                            int flags = readTop(0, false) & ~0xffffff;
                            // an all-zero record takes the data still to be written
                            if (command == 'U' && dataIndex < dataLength && fileBuffer[pos] == 0) {
                                boolean allZeros = true;

                                for (int i = 0; i < blockCount; i++) {
                                    if ((0xFF & fileBuffer[pos + i]) != 0x00) {
                                        allZeros = false;
                                        break;
                                    }
                                }
                                // The record counts as a match even when its conditions failed.
                                if (allZeros) flags = -0x1000000;
                            }

                            if (flags != 0) {
                                if (debug) System.out.print("#");

                                foundCount++;

                                switch (command) {
                                    case 'R':
                                    case 'S':
                                        writeText("parent.PGOFFIOX(4,'");
                                        int dataLen = hexEscape(textBuffer, 0, fileBuffer, pos, blockCount);
                                        writeBytesRange(textBuffer, 0, dataLen);
                                        writeText("');");
                                        // 19 is the length of 'parent.PGOFFIOX(4,'', and 3 covers
                                        // the closing characters, so totalWrites tracks the bytes
                                        // sent.
                                        totalWrites += ("parent.PGOFFIOX".length() + 4) + dataLen + 3;
                                        break;

                                    // Mode T stops at the first match and reports -11.
                                    case 'T':
                                        raf.close();
                                        raf = null;
                                        writeText("parent.PGOFFIOX(-11,'');");
                                        return "";

                                    // Mode U overwrites the whole record with the next blockCount
                                    // data bytes, pads with zeros once the data runs out, and
                                    // writes the record back at its file position; dataIndex
                                    // carries over to later matches.
                                    case 'U':
                                        for (int i = 0; i < blockCount; i++) {
                                            fileBuffer[pos + i] = (dataIndex < dataLength ? dataBytes[dataIndex++] : 0);
                                        }

                                        raf.seek(startOffset + pos);
                                        raf.write(fileBuffer, pos, blockCount);
                                        break;

                                    // V and W change the record with the overlay and write it
                                    // back. V then sends the changed record and ends the scan at
                                    // this first match, while W counts every patched record.
                                    case 'V':
                                    case 'W':
                                        patched++;
                                        applyOverlay(fileBuffer, pos, blockCount, overlayBytes, overlayLength);
                                        raf.seek(startOffset + pos);
                                        raf.write(fileBuffer, pos, blockCount);

                                        if (command == 'V') {
                                            writeText("parent.PGOFFIOX(4,'");
                                            int len = hexEscape(textBuffer, 0, fileBuffer, pos, blockCount);
                                            writeBytesRange(textBuffer, 0, len);
                                            writeText("');");
                                            done = true;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Only mode V sets done inside the record loop.
                            if (done) break;
                        }

                        // Only R and S add to totalWrites, so only they can end the scan here.
                        if (totalWrites > outputLimit) {
                            done = true;
                        }

                        // pos now points at the first record not scanned in this chunk, or at the
                        // V match, so the next chunk starts on a record boundary. Example: a
                        // 256-byte header, blockCount 100 and chunkLen 131072 leave pos at 131156,
                        // the first record start not below 131072.
                        startOffset += pos;
                        chunkLen = (int) Math.min(payloadSize - startOffset, 256 * 512);
                        if (chunkLen <= 0) {
                            if (command == 'V') {
                                // at the end of the file, build a record from the record text and the overlay
                                // and store it like an update
                                for (int i = 0; i < blockCount; i++) {
                                    // The record text is padded with zeros or cut to blockCount.
                                    fileBuffer[i] = ((i < recordLength) ? recordBytes[i] : (byte) 0x00);
                                }

                                int scanStart = 0;
                                applyOverlay(fileBuffer, scanStart, blockCount, overlayBytes, overlayLength);
                                writeText("parent.PGOFFIOX(4,'");
                                int dataLen = hexEscape(textBuffer, 0, fileBuffer, scanStart, blockCount);
                                writeBytesRange(textBuffer, 0, dataLen);
                                writeText("');");
                                // The scan now reruns as U from offset 0 with this record as its
                                // only data. It fills the first all-zero record, or is written
                                // where the scan ends if none is found. mode still starts with
                                // 'V', so the final doProc call with mode D is skipped.
                                dataBytes = new byte[blockCount];
                                for (int i = 0; i < blockCount; i++) {
                                    dataBytes[i] = fileBuffer[i];
                                }

                                dataIndex = 0;
                                dataLength = blockCount;
                                command = 'U';
                                startOffset = 0;
                                chunkLen = (int) Math.min(payloadSize - startOffset, 256 * 512);
                                done = false;
                            } else {
                                // Every other mode finishes once the file is exhausted.
                                done = true;
                            }
                        }
                    } while (!done);

                    // Final reply for each mode; V falls to the default case after a match.
                    switch (command) {
                        case 'R':
                            raf.close();
                            raf = null;

                            // After any R match, doProc runs with mode E and no data, and a reply
                            // starting with '-' replaces the normal end code.
                            if (foundCount > 0) {
                                String patchResp = SessionApplet.doProc(
                                        filePath,
                                        "E",
                                        cleanPath,
                                        offset,
                                        new String(codeBytes, 0, codeLen, "ISO-8859-1"),
                                        new String(recordBytes, 0, recordLength, "ISO-8859-1"),
                                        overlayText,
                                        ""
                                );

                                if (patchResp.startsWith("-")) {
                                    writeText("parent.PGOFFIOX(" + patchResp + ");");
                                    return "";
                                }
                            }

                            // Code 0 means the file is exhausted; code 6 carries the next chunk's
                            // offset in the decimal form R and S accept in Q2.
                            if (chunkLen <= 0) {
                                writeText("parent.PGOFFIOX(0,'');");
                                return "";
                            }

                            writeText("parent.PGOFFIOX(6," + startOffset + ");");
                            return "";

                        case 'S':
                            raf.close();
                            raf = null;

                            if (chunkLen <= 0) {
                                writeText("parent.PGOFFIOX(0,'');");
                                return "";
                            }

                            writeText("parent.PGOFFIOX(6," + startOffset + ");");
                            return "";

                        // No record matched in the whole file, so the reply comes from doProc with
                        // mode E.
                        case 'T':
                            raf.close();
                            raf = null;
                            writeText("parent.PGOFFIOX(" + SessionApplet.doProc(
                                    filePath,
                                    "E",
                                    cleanPath,
                                    offset,
                                    new String(codeBytes, 0, codeLen, "ISO-8859-1"),
                                    new String(recordBytes, 0, recordLength, "ISO-8859-1"),
                                    overlayText,
                                    ""
                            ) + ");");
                            return "";

                        case 'U':
                            // Data left after all matching and all-zero records is written at the
                            // offset where the scan ended.
                            if (dataIndex < dataLength) {
                                raf.seek(startOffset);
                                raf.write(dataBytes, dataIndex, dataLength - dataIndex);
                            }

                            raf.close();
                            raf = null;

                            // Only a request that began as U, not one converted from V, calls
                            // doProc with mode D.
                            if (mode.charAt(0) == 'U') {
                                SessionApplet.doProc(
                                        filePath,
                                        "D",
                                        cleanPath,
                                        offset,
                                        new String(codeBytes, 0, codeLen, "ISO-8859-1"),
                                        new String(recordBytes, 0, recordLength, "ISO-8859-1"),
                                        overlayText,
                                        ""
                                );
                            }

                            writeText("parent.PGOFFIOX(0,'');");
                            return "";

                        case 'W':
                            raf.close();
                            raf = null;
                            // W reports its patch count as the seventh tab-separated field; the
                            // \x09 escapes become tabs in the script string.
                            writeText("parent.PGOFFIOX(0,'\\x09\\x09\\x09\\x09\\x09\\x09"
                                    + Integer.toString(patched, 10) + "\\x09"
                                    + "\\x09" + "\\x09" + "');");
                            return "";

                        default:
                            raf.close();
                            raf = null;
                            writeText("parent.PGOFFIOX(0,'');");
                            return "";
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in any branch closes the file if it is still open and reports -12.
            try {
                if (raf != null) {
                    raf.close();
                    raf = null;
                }
            } catch (Exception ignore) {
            }
            writeText("parent.PGOFFIOX(-12,'');");
            return "";
        }
    }

    /**
     * Replaces the five characters that can end a quoted attribute or start a tag, so echoed
     * values stay inside their value='...' attributes. Example: a'b<c becomes a&#39;b&lt;c.
     */
    static final String escapeHtml(String value) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Entry point for one request. Despite sharing the class name it is a method with a return
     * type, not a constructor, and it always returns an empty string. Parameters are read only
     * when the request line starts with 'POST /'. A content type starting with 'text' means one
     * name=value per line; any other type means a URL-encoded body.
     */
    final String H$XMPG(String request, String requestLine, String contentType, String extra) throws java.io.IOException {

        String filePath = "";
        String mode = "";
        String efile = "";
        String offset = "";
        String codeTxt = "";
        String recordText = "";
        String overlayText = "";
        String dataText = "";

        if (debug) {
            System.out.print("[");
        }

        // Sends settings to the sink before any page bytes: '-test' in debug mode, otherwise an
        // empty string, plus '-mbr/PGOBRIXX'; '-sep' follows after the page.
        writer.meta(new String[]{!debug ? "" : "-test", "-mbr/PGOBRIXX"});
        writeText(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Strict//EN\">"
                        + "<html><head>"
                        + "<meta http-equiv=\"content-type\"  content=\"text/html; charset=UTF-8\" />"
                        + "<meta http-equiv=\"cache-control\" content=\"no-cache, must-revalidate\" />"
                        + "<meta http-equiv=\"pragma\" content=\"no-cache\" />"
                        + "<meta http-equiv=\"expires\" content=\"0\" />"
                        + "<title>communication link w3office</title></head>"
                        + "<body>"
                        + "<form method='POST' enctype='application/x-www-form-urlencoded'>"
        );

        if (requestLine.startsWith("POST /")) {
            if (contentType.toLowerCase().startsWith("text")) {
                filePath = getLineParam(request, "Q$");
                mode = getLineParam(request, "Q0");
                efile = getLineParam(request, "Q1");
                offset = getLineParam(request, "Q2");
                codeTxt = getLineParam(request, "Q3");
                recordText = getLineParam(request, "Q4");
                overlayText = getLineParam(request, "Q5");
                dataText = getLineParam(request, "Q6");
            } else {
                // The path is accepted under the literal name Q$ or its percent-encoded form Q%24,
                // and the absent one adds an empty string.
                filePath = getQueryParam(request, "Q$") + getQueryParam(request, "Q%24");
                mode = getQueryParam(request, "Q0");
                efile = getQueryParam(request, "Q1");
                offset = getQueryParam(request, "Q2");
                codeTxt = getQueryParam(request, "Q3");
                recordText = getQueryParam(request, "Q4");
                overlayText = getQueryParam(request, "Q5");
                dataText = getQueryParam(request, "Q6");
            }
        }

        // Lets runCommand read mode.charAt(0); '-' matches no named branch and falls to the record
        // scan.
        if (mode.equals("")) {
            mode = "-";
        }

        // Echoes the request values HTML-escaped into hidden fields; Q$ and Q6 are always left
        // empty.
        writeText(
                "<input name='<PGO>' type='hidden' value='' size='08' />"
                        + "<input name='Q$' type='hidden' value='' size='16' />"
                        + "<input name='Q0' type='hidden' value='" + escapeHtml(mode) + "' size='08' />"
                        + "<input name='Q1' type='hidden' value='" + escapeHtml(efile) + "' size='32' />"
                        + "<input name='Q2' type='hidden' value='" + escapeHtml(offset) + "' size='16' />"
                        + "<input name='Q3' type='hidden' value='" + escapeHtml(codeTxt) + "' size='80' />"
                        + "<input name='Q4' type='hidden' value='" + escapeHtml(recordText) + "' size='08' />"
                        + "<input name='Q5' type='hidden' value='" + escapeHtml(overlayText) + "' />"
                        + "<input name='Q6' type='hidden' value='' />"
                        + ""
                        + "<input name='QQ' type='hidden' value='</PGO>' />"
                        + ""
                        + "</form>"
        );

        // The command's output goes between the script tags; a request that is not a POST gets
        // only the form.
        if (requestLine.startsWith("POST /")) {
            writeText("<script type='text/javascript'>");
            runCommand(filePath, mode, efile, offset, codeTxt, recordText, overlayText, dataText);
            writeText("</script>");
        }

        writeText("</body></html>");
        writer.meta(new String[]{"-sep"});
        if (debug) {
            System.out.println("]");
        }
        return "";
    }

}
