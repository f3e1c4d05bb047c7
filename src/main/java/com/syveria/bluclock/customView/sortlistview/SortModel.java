package com.syveria.bluclock.customView.sortlistview;

/**
 * One row of the sorted list: the display name and the letter of the section it is filed under.
 */
public class SortModel {

    private String name;
    /**
     * Section key. PinyinComparator compares the whole string, SortAdapter only the first
     * character; "#" files the row last.
     */
    private String sortLetter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}
