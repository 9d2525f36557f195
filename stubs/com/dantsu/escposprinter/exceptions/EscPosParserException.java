// Part of the small replacement, in stubs/, for the ESC/POS library that no registry here serves.
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String message) {
        super(message);
    }
}
