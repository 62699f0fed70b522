/*
 * Lets BarcodeFragment reach any task screen through these two calls, without knowing its type.
 */
package com.solletia.mmessanger;

/**
 * Implemented by the task screens (types 3, 6 and 7). BarcodeFragment finds the screen by its tag
 * and hands it each scan, or tells it that the task ended while the scanner was on top.
 */
public interface TaskFragmentInterface {

    void barcodeFound(String barcode);

    void taskCancelled();
}
