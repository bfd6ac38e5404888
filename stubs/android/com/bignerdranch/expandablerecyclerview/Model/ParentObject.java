// Stand-in for the expandablerecyclerview 1.x library's ParentObject: a list row that carries the
// child rows shown under it when expanded.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

public interface ParentObject {
    List<Object> getChildObjectList();

    void setChildObjectList(List<Object> childObjectList);
}
