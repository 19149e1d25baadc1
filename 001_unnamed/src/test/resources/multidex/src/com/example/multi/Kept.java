package com.example.multi;

/** Kept in classes.dex by DTXMultiDexKeep. */
public class Kept {
}
