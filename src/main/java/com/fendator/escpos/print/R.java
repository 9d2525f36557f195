package com.fendator.escpos.print;

public final class R {
    private R() {}
}
