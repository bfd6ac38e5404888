package com.draranor.tarfeeh.Model;

import java.util.List;

/**
 * Gson model of the getallbrands (V2) reply: the branches of each brand. Field names are the JSON
 * keys.
 */
public class OurBrandsObject {

    public List<ValueObject> Value;

    public static class ValueObject {
        public List<Branches> brandBranches;
    }

    public static class Branches {
        public String ID;
        public String BranchTitle;
        public String Latitude;
        public String Longitude;
        public String Distance;
        public OpeningHours openingHours;
    }

    public static class OpeningHours {
        public Today today;
    }

    public static class Today {
        public boolean Open;
    }
}
