/*
 * Holds one branch's name, title, image and coordinates exactly as passed to the constructor; with
 * private fields and only getters, an instance cannot change after it is built.
 */
package com.draranor.tarfeeh.Model;

/**
 * One branch of a brand, from its BranchesAPILink reply. Latitude and longitude are decimal text.
 */
public class OurBranche {

    private String branchName;
    private String branchTitle;
    private String branchImg;
    /**
     * Coordinates stay strings, so a caller needing a number parses them, e.g. "24.71" to 24.71
     * with Double.parseDouble.
     */
    private String latitude;
    private String longitude;

    public OurBranche(String branchName, String branchTitle, String branchImg, String latitude, String longitude) {
        this.branchName = branchName;
        this.branchTitle = branchTitle;
        this.branchImg = branchImg;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getBranchTitle() {
        return branchTitle;
    }

    public String getBranchImg() {
        return branchImg;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
