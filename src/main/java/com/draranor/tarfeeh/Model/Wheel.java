package com.draranor.tarfeeh.Model;

/**
 * One slice of the rewards wheel, as listed by getgamifications. The url is the claim prefix the
 * card number is appended to.
 */
public class Wheel {

    private String gamificationID;
    private String title;
    private String description;
    private String url;
    private String image;

    public Wheel(String gamificationID, String title, String description, String url, String image) {
        this.gamificationID = gamificationID;
        this.title = title;
        this.description = description;
        this.url = url;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
