package com.draranor.tarfeeh.Model;

/**
 * One banner of a slider. Only the image link is shown.
 */
public class PromotionSlider_Object {

    private String imageLink;
    private String title;
    private String specialPromotionText;

    public PromotionSlider_Object(String imageLink, String title, String specialPromotionText) {
        this.imageLink = imageLink;
        this.title = title;
        this.specialPromotionText = specialPromotionText;
    }

    public String getImage_drawable() {
        return imageLink;
    }
}
