package com.draranor.tarfeeh.Model;

/**
 * One getalloffers element: the offer text, its banner image and the partner logo.
 */
public class Promotion {

    private String partnerOffer;
    private String promotionImg;
    private String partnerImg;

    public Promotion(String partnerOffer, String promotionImg, String partnerImg) {
        this.partnerOffer = partnerOffer;
        this.promotionImg = promotionImg;
        this.partnerImg = partnerImg;
    }

    public String getBannerString() {
        return partnerOffer;
    }

    public String getBannerImage() {
        return promotionImg;
    }
}
