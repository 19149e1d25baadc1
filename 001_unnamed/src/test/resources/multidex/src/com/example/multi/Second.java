package com.example.multi;

/** The class of classes2.dex. */
public class Second {

    public int value() {
        return new Filler().m1();
    }
}
