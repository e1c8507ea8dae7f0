/*
 * Groups one customer order, with contact details, room, status, a basket date and its list of
 * BasketOrder lines, so it can be passed between Android components as a Parcelable. Fields are
 * package-private and are set through the constructor or setters; the services list is stored by
 * reference, not copied. Parceling writes the plain strings first, then the date, then the lines
 * as a typed list. The private Parcel constructor must read them back in exactly that order.
 */
package uno.intersoft.maslinapartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import uno.intersoft.maslinapartner.utils.MDateTime;

public class Order implements Parcelable {
    String orderNum;
    String orderId;
    String note;
    String phone;
    String name;
    String status;
    String code;
    String room;
    String companyName;
    MDateTime basketDate;
    String notify;
    List<BasketOrder> services;

    /**
     * Keeps the passed services list itself, so later changes the caller makes to that list show
     * up in this order.
     */
    public Order(String orderNum, String orderId, String note,String phone,String name,String status, String code, String room, String companyName,
                 MDateTime basketDate, String notify, List<BasketOrder> services) {

        this.orderNum = orderNum;
        this.orderId =orderId;
        this.note =note;
        this.phone =phone;
        this.name = name;
        this.status = status;
        this.code = code;
        this.room = room;
        this.companyName = companyName;
        this.basketDate = basketDate;
        this.notify = notify;
        this.services = services;

    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBasketDate(MDateTime basketDate) {
        this.basketDate = basketDate;
    }

    public void setNotify(String notify) {
        this.notify = notify;
    }

    public void setServices(List<BasketOrder> services) {
        this.services = services;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getNote() {
        return note;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getRoom() {
        return room;
    }

    public String getCompanyName() {
        return companyName;
    }

    public MDateTime getBasketDate() {
        return basketDate;
    }

    public String getNotify() {
        return notify;
    }

    /**
     * Returns the stored list itself, so edits made through it change this order.
     */
    public List<BasketOrder> getServices() {
        return services;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderNum);
        dest.writeString(this.orderId);
        dest.writeString(this.note);
        dest.writeString(this.phone);
        dest.writeString(this.name);
        dest.writeString(this.status);
        dest.writeString(this.code);
        dest.writeString(this.room);
        dest.writeString(this.companyName);
        // notify is written before basketDate, unlike the constructor's parameter order. The
        // reader follows this write order, not the constructor's, so both sides must change
        // together.
        dest.writeString(this.notify);
        dest.writeParcelable(this.basketDate, flags);
        // writeTypedList calls each BasketOrder's writeToParcel, so any field added there is also
        // carried inside orders.
        dest.writeTypedList(this.services);
    }

    private Order(Parcel in) {
        this.orderNum = in.readString();
        this.orderId = in.readString();
        this.note = in.readString();
        this.phone = in.readString();
        this.name = in.readString();
        this.status = in.readString();
        this.code = in.readString();
        this.room = in.readString();
        this.companyName = in.readString();
        this.notify = in.readString();
        // Gives back null when a null basketDate was written.
        this.basketDate = in.readParcelable(MDateTime.class.getClassLoader());
        // A fresh ArrayList is allocated because readTypedList fills an existing list rather than
        // creating one. After unparceling, services holds new BasketOrder copies built by
        // BasketOrder.CREATOR.
        this.services = new ArrayList<BasketOrder>();
        in.readTypedList(this.services, BasketOrder.CREATOR);
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
