/*
 * Holds one int, the chosen quote index, behind package-private get and set.
 */
package com.tellelin.dobrowins.trpquotes;

class PillIndex {

    private int number;

    int getNumber() {
        return number;
    }

    void setNumber(int value) {
        number = value;
    }
}
