package com.draranor.tarfeeh.Model;

/**
 * Child row of the expandable promotions list: one banner image address.
 */
public class TitleChild {

    private String imgURL;

    public TitleChild(String imgURL) {
        this.imgURL = imgURL;
    }

    public String getImgURL() {
        return imgURL;
    }
}
