/*
 * Gson data model of one order as exchanged in JSON. Order totals and notes sit at the top, then
 * products with their category and modifier groups, and then the payment entries. It also holds
 * the brand with its branch, device and driver, the customer with a delivery or pickup address,
 * and the ordering device. Money amounts, quantities and coordinates are all kept as strings, so
 * any parsing is left to the code that reads them.
 */
package com.draranor.tarfeeh.Ordering.Objects;

import com.google.gson.annotations.SerializedName;
import com.draranor.tarfeeh.Model.OurBrandsObject;

import java.util.List;

public class OrderObject {

    public String orderDateTime;
    public String orderStatus;
    public String localCode;
    public String orderNote;
    public String orderDeliveryCharges;
    public String orderTax;
    public String orderTaxPercentage;
    public String orderDiscount;
    public String orderNetPrice;
    public String orderPrice;
    public String orderDuePayment;
    public String orderPayedByPoints;

    /**
     * Mapped from the JSON key "ProgramID". Fields without an annotation are matched by their own
     * Java names under Gson's default naming.
     */
    @SerializedName("ProgramID")
    public String programID;
    public String brandID;

    public List<OurBrandsObject.Branches> branchesList;
    public List<ProductsObject> products;
    public List<PaymentMethod> orderpayment;
    /**
     * Read from and written to the JSON key "brand".
     */
    @SerializedName("brand")
    public BrandObject brandObject;
    public CustomerObject customer;
    public OrderingDevice orderingDevice;

    /**
     * The nested types are static, so Gson can build them without an enclosing OrderObject.
     */
    public static class OrderingDevice{
        public String DeviceID;
        public String DeviceName;
        public String DeviceIP;
        public String DeviceOSType;
        public String DeviceOSVersion;
        public String DeviceAppVersion;
        public String DeviceTime;
        public String DeviceLocation;
    }

    public static class PaymentMethod{
        /**
         * A primitive int, so it is 0 when the JSON omits it.
         */
        public int PaymentID;
        public String PaymentStatus;
        public String PaymentByPoints;
        public String PaymentResponse;
        public String PaymentReferenceID;
    }

    /**
     * One ordered product line: Quantity, Price, Tax and NetPrice are strings as sent, plus the
     * product's category and a list of modifier groups, each with its items.
     */
    public static class ProductsObject{

        public String ProductID;
        public String Name;
        public String enName;
        public String desc;
        public String Note;

        public String Quantity;
        public String Price;
        public String Tax;
        public String NetPrice;

        public String imgString;
        public CategoryObject category;
        public List<ModifiersObject> modifiers;
    }

    public static class CategoryObject{

        public String CategoryID;
        public String CategoryName;
        public String enName;
        public String MerchantID;
        public String BrandID;
        public String ProgramID;

    }

    /**
     * min and max are primitives and stay 0 when the JSON omits them.
     */
    public static class ModifiersObject{
        public String modifierID;
        public String name;
        public String enName;
        public int min;
        public int max;
        public List<ItemsObject> modifierItems;
    }

    public static class ItemsObject{
        public String ItemID;
        public String Name;
        public String enName;
        public String Price;
        public String Tax;
        public String Quantity;
    }

    public static class BrandObject{
        public String brandID;
        public String brandName;
        public String brandImage;
        /**
         * Mapped from the JSON key "branch".
         */
        @SerializedName("branch")
        public BranchObject branchObject;
    }

    public static class BranchObject{
        public String branchID;
        public String branchName;
        public String branchLat;
        public String branchLng;

        public DeviceObject device;

        /**
         * Reuses the driver type declared in the order-history model.
         */
        public OrderHistoryObject.DriversObject driver;
    }

    public static class DeviceObject{
        public String deviceID;
    }

    public static class CustomerObject{
        public String customerID;
        public String customerName;
        public String customerMobile;
        public String customerCard;
        public String customerCardPIN;

        public String customerCardTypeID;
        public String customerCardTierID;
        public String customerTokenID;
        public String customerDeviceType;

        public CustomerAddress customerAddress;
        public PickupAddress pickupAddress;
    }

    /**
     * The keys here are capitalised (Lat, Log), while PickupAddress uses lowercase lat and log, so
     * the two address objects expect differently cased JSON keys.
     */
    public static class CustomerAddress{
        public String ID;
        public String Address;
        public String branchAddress;
        public String Lat;
        public String Log;
    }

    public static class PickupAddress{
        public String branchID;
        public String address;
        public String lat;
        public String log;
    }
}
