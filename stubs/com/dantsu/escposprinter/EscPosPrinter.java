// Part of the small replacement, in stubs/, for the ESC/POS library that no registry here serves:
// formatted text turned into ESC/POS bytes and sent on the Bluetooth link.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final Pattern ALIGNMENT = Pattern.compile("\\[([LCR])\\]");
    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z0-9]+)>");
    private static final int FEED_BEFORE_CUT = 3;

    private final BluetoothConnection connection;
    private final int charsPerLine;
    private final EscPosCharsetEncoding charsetEncoding;

    /** The dots and printable width matter only to images, which this replacement's text has none of. */
    public EscPosPrinter(BluetoothConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding) {
        this.connection = connection;
        this.charsPerLine = printerNbrCharactersPerLine;
        this.charsetEncoding = charsetEncoding;
    }

    /**
     * Prints the text line by line, then feeds and cuts. A line's [L], [C] and [R] each start a
     * column that the line's width is shared by, its text placed left, centred or right in it; a
     * line without one is left aligned. <b>…</b> and <u>…</u> switch bold and underline.
     */
    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException,
            EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        CharsetEncoder encoder;
        try {
            encoder = Charset.forName(charsetEncoding.getName()).newEncoder();
        } catch (IllegalArgumentException e) {
            throw new EscPosEncodingException("Unknown charset: " + charsetEncoding.getName());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(charsetEncoding.getCommand());
        List<String> open = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            List<Character> alignments = new ArrayList<>();
            List<String> columns = new ArrayList<>();
            Matcher marker = ALIGNMENT.matcher(line);
            int start = 0;
            char alignment = 'L';
            while (marker.find()) {
                // Text before the first marker is a left-aligned column of its own.
                if (marker.start() > 0) {
                    alignments.add(alignment);
                    columns.add(line.substring(start, marker.start()));
                }
                alignment = marker.group(1).charAt(0);
                start = marker.end();
            }
            alignments.add(alignment);
            columns.add(line.substring(start));
            int columnWidth = charsPerLine / columns.size();
            for (int i = 0; i < columns.size(); i++) {
                String column = columns.get(i);
                int padding = Math.max(0, columnWidth - TAG.matcher(column).replaceAll("").length());
                int before = alignments.get(i) == 'C' ? padding / 2 : alignments.get(i) == 'R' ? padding : 0;
                // The last column needs no spaces after its text.
                int after = i == columns.size() - 1 ? 0 : padding - before;
                writeText(out, " ".repeat(before), encoder);
                writeColumn(out, column, encoder, open);
                writeText(out, " ".repeat(after), encoder);
            }
            out.write('\n');
        }
        if (!open.isEmpty()) {
            throw new EscPosParserException("Tag <" + open.get(open.size() - 1) + "> is not closed");
        }
        out.writeBytes(EscPosPrinterCommands.feedCommand(FEED_BEFORE_CUT));
        out.writeBytes(EscPosPrinterCommands.CUT_PAPER);
        connection.write(out.toByteArray());
        return this;
    }

    private static void writeColumn(ByteArrayOutputStream out, String column, CharsetEncoder encoder,
                                    List<String> open) throws EscPosParserException, EscPosEncodingException {
        Matcher tag = TAG.matcher(column);
        int start = 0;
        while (tag.find()) {
            writeText(out, column.substring(start, tag.start()), encoder);
            start = tag.end();
            boolean closing = !tag.group(1).isEmpty();
            String name = tag.group(2);
            byte command;
            if (name.equals("b")) {
                command = 0x45; // ESC E n: bold
            } else if (name.equals("u")) {
                command = 0x2D; // ESC - n: underline
            } else {
                throw new EscPosParserException("Unknown tag <" + tag.group(1) + name + ">");
            }
            if (closing && !open.remove(name)) {
                throw new EscPosParserException("Tag </" + name + "> closes no open tag");
            }
            if (!closing) {
                open.add(name);
            }
            out.writeBytes(new byte[] { 0x1B, command, (byte) (closing ? 0 : 1) });
        }
        writeText(out, column.substring(start), encoder);
    }

    private static void writeText(ByteArrayOutputStream out, String text, CharsetEncoder encoder)
            throws EscPosEncodingException {
        for (char c : text.toCharArray()) {
            if (!encoder.canEncode(c)) {
                throw new EscPosEncodingException("Character '" + c + "' can't be encoded in " + encoder.charset().name());
            }
        }
        out.writeBytes(text.getBytes(encoder.charset()));
    }
}
