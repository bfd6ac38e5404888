package com.draranor.tarfeeh.Model;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

/**
 * Parent row of the expandable promotions list (MyAdapter); its children are TitleChild objects.
 */
public class TitleParent implements ParentObject {

    private String title;
    private List<Object> childObjectList;

    public TitleParent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public List<Object> getChildObjectList() {
        return childObjectList;
    }

    @Override
    public void setChildObjectList(List<Object> list) {
        childObjectList = list;
    }
}
