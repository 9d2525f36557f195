// Part of the small replacement, in stubs/, for the ESC/POS library that no registry here serves.
package com.dantsu.escposprinter;

/** The Java charset that text is encoded in, and the printer's code page number (ESC t n). */
public class EscPosCharsetEncoding {
    private final String charsetName;
    private final int escPosCharsetId;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.escPosCharsetId = escPosCharsetId;
    }

    public String getName() {
        return charsetName;
    }

    public byte[] getCommand() {
        return new byte[] { 0x1B, 0x74, (byte) escPosCharsetId };
    }
}
