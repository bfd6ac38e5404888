package com.draranor.tarfeeh.Model;

/**
 * One row of points about to expire: the date, the points and their value.
 */
public class ExpiringPts {

    private String expiringDate;
    private String expiringPts;
    private String expiringPtsVal;

    public ExpiringPts(String expiringDate, String expiringPts, String expiringPtsVal) {
        this.expiringDate = expiringDate;
        this.expiringPts = expiringPts;
        this.expiringPtsVal = expiringPtsVal;
    }

    public String getExpiringDate() {
        return expiringDate;
    }

    public String getExpiringPts() {
        return expiringPts;
    }

    public String getExpiringPtsVal() {
        return expiringPtsVal;
    }
}
