/*
 * Thirty public methods, m0 to m29, each return their own index as a constant and touch no state;
 * Second calls m1, so code outside this class refers to it.
 */
package com.example.multi;

/** Methods enough to pass the primary DEX limit of the tests. */
public class Filler {

    /**
     * Each method stands alone, so methods can be added or removed here to change the method count
     * without changing any behaviour, as long as m1 stays for Second.
     */
    public int m0() {
        return 0;
    }

    /**
     * Second.value calls this one and gets 1.
     */
    public int m1() {
        return 1;
    }

    public int m2() {
        return 2;
    }

    public int m3() {
        return 3;
    }

    public int m4() {
        return 4;
    }

    public int m5() {
        return 5;
    }

    public int m6() {
        return 6;
    }

    public int m7() {
        return 7;
    }

    public int m8() {
        return 8;
    }

    public int m9() {
        return 9;
    }

    public int m10() {
        return 10;
    }

    public int m11() {
        return 11;
    }

    public int m12() {
        return 12;
    }

    public int m13() {
        return 13;
    }

    public int m14() {
        return 14;
    }

    public int m15() {
        return 15;
    }

    public int m16() {
        return 16;
    }

    public int m17() {
        return 17;
    }

    public int m18() {
        return 18;
    }

    public int m19() {
        return 19;
    }

    public int m20() {
        return 20;
    }

    public int m21() {
        return 21;
    }

    public int m22() {
        return 22;
    }

    public int m23() {
        return 23;
    }

    public int m24() {
        return 24;
    }

    public int m25() {
        return 25;
    }

    public int m26() {
        return 26;
    }

    public int m27() {
        return 27;
    }

    public int m28() {
        return 28;
    }

    public int m29() {
        return 29;
    }
}
