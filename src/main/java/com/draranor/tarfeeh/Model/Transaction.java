/*
 * Gson sets the public fields by name from each element of the reply and keeps every value as
 * text, Points and Amount included; each getter returns its field unchanged, so reading a field or
 * its getter gives the same result.
 */
package com.draranor.tarfeeh.Model;

/**
 * One element of the getcustomertransactions reply, filled by Gson. Field names are the JSON keys.
 */
public class Transaction {

    public String Title;
    public String BranchTitle;
    public String Date;
    public String Type;
    public String Points;
    public String Amount;
    public String TransactionID;
    public String Invoice;

    public String gettitle() {
        return Title;
    }

    public String getbranchTitle() {
        return BranchTitle;
    }

    public String getdate() {
        return Date;
    }

    public String getType() {
        return Type;
    }

    public String getPoints() {
        return Points;
    }

    public String getAmount() {
        return Amount;
    }

    public String gettransactionid() {
        return TransactionID;
    }

    public String getinvoice() {
        return Invoice;
    }
}
