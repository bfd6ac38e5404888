/*
 * Keeps a brand's listing data as thirteen strings set once by the constructor and read through
 * getters, some named differently from their fields: getBrandImage returns img, getNoOfBranches
 * numOfBranches, getBranchesJSON branchesAPILink, and getFbID, getInstID and getTwID the facebook,
 * instagram and twitter values.
 */
package com.draranor.tarfeeh.Model;

/**
 * One getallbrands element. The about texts hold "English__Arabic"; the adapter splits them.
 */
public class OurBrand {

    private String img;
    private String branchesAPILink;
    private String name;
    /**
     * The branch count is text; "3" must be parsed before it can be compared or summed.
     */
    private String numOfBranches;
    private String aboutBrand;
    private String about;
    private String email;
    private String facebook;
    private String twitter;
    private String instagram;
    private String snapchat;
    private String hotline;
    private String contentJson;

    public OurBrand(String img, String branchesAPILink, String name, String numOfBranches, String aboutBrand,
                    String about, String email, String facebook, String twitter, String instagram,
                    String snapchat, String hotline, String contentJson) {
        this.img = img;
        this.branchesAPILink = branchesAPILink;
        this.name = name;
        this.numOfBranches = numOfBranches;
        this.aboutBrand = aboutBrand;
        this.about = about;
        this.email = email;
        this.facebook = facebook;
        this.twitter = twitter;
        this.instagram = instagram;
        this.snapchat = snapchat;
        this.hotline = hotline;
        this.contentJson = contentJson;
    }

    public String getBrandName() {
        return name;
    }

    public String getNoOfBranches() {
        return numOfBranches;
    }

    public String getBrandImage() {
        return img;
    }

    /**
     * The brand's own AboutBrand text (Content.about usually repeats it).
     */
    public String getAbout() {
        return aboutBrand;
    }

    /**
     * Returns the branch list address stored at construction, not parsed content; a caller fetches
     * that address to get the branches.
     */
    public String getBranchesJSON() {
        return branchesAPILink;
    }

    /**
     * Returned as stored, with no app or web prefix added.
     */
    public String getFbID() {
        return facebook;
    }

    public String getInstID() {
        return instagram;
    }

    public String getTwID() {
        return twitter;
    }
}
