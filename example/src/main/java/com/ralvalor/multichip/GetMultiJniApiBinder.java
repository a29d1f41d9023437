/*
 * Holds a list that a build plugin fills: the field carries the AutoWriteList marker, and the
 * getter hands that same list back to callers.
 */
package com.ralvalor.multichip;

import com.ralvalor.multichip.anno.AutoWriteList;

import java.util.ArrayList;
import java.util.List;

public class GetMultiJniApiBinder {
    @AutoWriteList
    private List<Object> chipForCallList = new ArrayList<>();

    /** Empty as written; the plugin fills the list at the start of this method. */
    public List<Object> getChipForCallList() {
        return chipForCallList;
    }
}
