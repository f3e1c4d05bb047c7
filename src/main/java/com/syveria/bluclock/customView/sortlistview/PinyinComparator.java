package com.syveria.bluclock.customView.sortlistview;

import java.util.Comparator;

/**
 * Orders rows by section letter A..Z with "#" last, and by name within a section.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        if (o1.getSortLetter().equals(o2.getSortLetter())) {
            return o1.getName().compareTo(o2.getName());
        } else if (o1.getSortLetter().equals("#")) {
            return 1;
        } else if (o2.getSortLetter().equals("#")) {
            return -1;
        }
        return o1.getSortLetter().compareTo(o2.getSortLetter());
    }
}
