/*
 * Represents one row of a menu list built from the sample menu model: either a category header or
 * a product with its nutrition, price and modifiers.
 */
package com.draranor.tarfeeh.Ordering.Objects;

import com.draranor.tarfeeh.Model.SampleMenuObject;

import java.util.List;

public class MenuItemObject {
        public String CatName;

        public String BrandID;
        public String ProductID;
        public String ItemImage;
        public String ItemName;

        public String ItemenName;
        public String ItemDetails;
        public String ItemCalories;
        public String ItemFats;
        public String ItemProts;
        public String ItemPointsVal;
        public String ItemPrice;

        public SampleMenuObject.ProductCategoriesObject Category;
        public List<SampleMenuObject.ProductModifiersObject> MenuItemModifiersList;

        public MenuItemObject(String brandID, SampleMenuObject.ProductCategoriesObject category, SampleMenuObject.ProductsObject item,
                              Boolean isItem) {
            // Header rows keep only the category name, so item may be null here and every other
            // field stays null. Category must be non-null in both branches, and a null isItem
            // throws when it is unboxed.
            if (!isItem) {
                this.CatName = category.Name;
            } else {
                this.Category = category;
                this.BrandID = brandID;
                this.CatName = category.Name;
                this.ProductID = item.ProductID;
                this.ItemImage = item.Image;
                this.ItemName = item.Name;

                this.ItemenName = item.enName;
                this.ItemDetails = item.Description;
                this.ItemCalories = item.Calories;
                this.ItemFats = item.Fats;
                this.ItemProts = item.Protein;
                // The points value is always "0" for rows built here.
                this.ItemPointsVal = "0";
                this.ItemPrice = item.Price;
                // Shares the product's modifier list instead of copying it.
                this.MenuItemModifiersList = item.ProductModifiers;
            }
        }
}
