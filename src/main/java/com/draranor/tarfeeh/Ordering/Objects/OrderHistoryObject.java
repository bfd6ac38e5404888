/*
 * Gson model for an order-history response: a response string plus the list of orders, each with
 * its id, date, status and full order.
 */
package com.draranor.tarfeeh.Ordering.Objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderHistoryObject {

    public String Response;

    /**
     * The JSON key "Value" fills this list.
     */
    @SerializedName("Value")
    public List<OrderDetailsObject> orderDetailsList;

    public static class OrderDetailsObject{
        public String orderID;
        public String orderDate;

        public String orderStatus;
        public String orderStatusCode;

        public OrderObject orderObject;

    }

    /**
     * Driver details; OrderObject.BranchObject reuses this type for its driver.
     */
    public static class DriversObject {
        public String driverID;
        public String driverName;
        public String driverMobile;
    }
}
