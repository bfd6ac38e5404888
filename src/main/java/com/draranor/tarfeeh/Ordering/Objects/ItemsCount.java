/*
 * Pairs a category index with a number of items; both are set once in the constructor, which takes
 * the index first.
 */
package com.draranor.tarfeeh.Ordering.Objects;

public class ItemsCount {
    int numOfItems;
    int catIndex;

    public ItemsCount(int catIndex, int numOfItems) {
        this.numOfItems = numOfItems;
        this.catIndex = catIndex;
    }

    public int getNumOfItems() {
        return numOfItems;
    }

    public int getCatIndex() {
        return catIndex;
    }
}
