// Part of the small replacement, in stubs/, for the ESC/POS library that no registry here serves.
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String message) {
        super(message);
    }
}
