/*
 * Maps the menu reply onto nested lists, from Value.Brands down through ProductCategories,
 * Products and ProductModifiers to each modifier's modifiersItemsList. Gson matches fields to keys
 * by exact name, so a field whose name differs from its key stays null, as does any list whose key
 * is absent from the reply.
 */
package com.draranor.tarfeeh.Model;

import java.util.List;

/**
 * Gson model of the getmenu reply. Field names are the JSON keys.
 */
public class SampleMenuObject {

    public String Response;
    public ValueObject Value;

    public static class ValueObject {
        public List<BrandsObject> Brands;
    }

    public static class BrandsObject {
        public String BrandID;
        public String BrandName;
        public String Logo;
        /**
         * Charges, discount, tax and, further down, prices and nutrition values are text; "15"
         * here must be parsed to 15.0 before, say, taking 15% of a 40.0 total to get 6.0.
         */
        public String DeliveryCharges;
        public String Discount;
        public String TaxPercentage;
        public List<ProductCategoriesObject> ProductCategories;
        public List<PaymentOptionsOject> paymentOptions;
    }

    public static class PaymentOptionsOject {
        /**
         * The one int field: a missing key leaves 0, and a non-numeric value makes Gson fail the
         * whole parse.
         */
        public int PaymentID;
    }

    public static class ProductCategoriesObject {
        public String CategoryID;
        public String Name;
        public String Image;
        public String ProgramID;
        public String MerchantID;
        public List<ProductsObject> Products;
    }

    public static class ProductsObject {
        public String ProductID;
        public String Name;
        public String enName;
        public String Description;
        public String Image;
        public String Price;
        public String Calories;
        public String Fats;
        public String Protein;
        public List<ProductModifiersObject> ProductModifiers;
    }

    public static class ProductModifiersObject {
        public String ModifierID;
        public String Name;
        public String enName;
        public String MaximumAllowed;
        public String MinimumAllowed;
        public List<ModifiersItemsObject> modifiersItemsList;
    }

    public static class ModifiersItemsObject {
        public String ItemID;
        public String Name;
        public String enName;
        public String Price;
        public String Calories;
        public String Fats;
        public String Protein;
    }
}
