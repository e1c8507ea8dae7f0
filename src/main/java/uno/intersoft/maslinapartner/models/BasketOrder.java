/*
 * Holds one ordered basket line (name, descriptions, price as text, delivery place and time,
 * quantity and a status reference) so it can travel between Android components as a Parcelable.
 * Data enters through one of two constructors: the short one keeps the delivery time as a
 * preformatted string, and the long one keeps it as an MDateTime plus both descriptions.
 * writeToParcel and the private Parcel constructor must handle fields in the same order. CREATOR
 * is what the platform, and Order's typed-list reading, use to rebuild instances.
 */
package uno.intersoft.maslinapartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import uno.intersoft.maslinapartner.utils.MDateTime;

public class BasketOrder implements Parcelable {

    public String ID;
    public String name;
    public String description;
    public String descriptionLong;
    public String price;
    public String deliveryPlace;
    public MDateTime deliveryTime;
    public String deliveryTimeString;
    public String Quantity;
    public String FkBasketStatusID;

    /**
     * Used when the delivery time arrives as text; description, descriptionLong and deliveryTime
     * stay null, so callers must read deliveryTimeString instead.
     */
    public BasketOrder(String id,
                       String name,
                       String price,
                       String deliveryPlace,
                       String deliveryTimeString,
                       String Quantity,
                       String FkBasketStatusID) {
        this.ID = id;
        this.name = name;
        this.price = price;
        this.deliveryPlace = deliveryPlace;
        this.deliveryTimeString = deliveryTimeString;
        this.Quantity = Quantity;
        this.FkBasketStatusID = FkBasketStatusID;
    }

    /**
     * Counterpart to the short constructor: it sets deliveryTime and both descriptions but leaves
     * deliveryTimeString null.
     */
    public BasketOrder(String id,
                       String name,
                       String description,
                       String descriptionLong,
                       String price,
                       String deliveryPlace,
                       MDateTime deliveryTime,
                       String Quantity,
                       String FkBasketStatusID) {
        this.ID = id;
        this.name = name;
        this.description = description;
        this.descriptionLong = descriptionLong;
        this.price = price;
        this.deliveryPlace = deliveryPlace;
        this.deliveryTime = deliveryTime;
        this.Quantity = Quantity;
        this.FkBasketStatusID = FkBasketStatusID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionLong(String descriptionLong) {
        this.descriptionLong = descriptionLong;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDeliveryPlace(String deliveryPlace) {
        this.deliveryPlace = deliveryPlace;
    }

    public void setDeliveryTime(MDateTime deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setQuantity(String Quantity) {
        this.Quantity = Quantity;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionLong() {
        return descriptionLong;
    }

    public String getPrice() {
        return price;
    }

    public String getDeliveryPlace() {
        return deliveryPlace;
    }

    public MDateTime getDeliveryTime() {
        return deliveryTime;
    }

    /**
     * Has no matching setter, so after construction this value changes only by direct assignment
     * to the public field or by unparceling.
     */
    public String getDeliveryTimeString() { return deliveryTimeString; }

    public String getQuantity() {
        return Quantity;
    }

    public String getFkBasketStatusID() { return FkBasketStatusID; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are stored by position. Quantity is written before deliveryTimeString, and the
        // Parcel constructor reads them in that same sequence. Moving any line here without moving
        // its read shifts every later value into the wrong field.
        dest.writeString(this.ID);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.descriptionLong);
        dest.writeString(this.price);
        dest.writeString(this.deliveryPlace);
        // writeParcelable stores the class name with the value, or a null marker when deliveryTime
        // is null, so the matching readParcelable gives back null for instances built with the
        // short constructor.
        dest.writeParcelable(this.deliveryTime, flags);
        dest.writeString(this.Quantity);
        dest.writeString(this.deliveryTimeString);
        dest.writeString(this.FkBasketStatusID);
    }

    private BasketOrder(Parcel in) {
        this.ID = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.descriptionLong = in.readString();
        this.price = in.readString();
        this.deliveryPlace = in.readString();
        // The MDateTime class loader lets the stored class name be resolved when reading.
        this.deliveryTime = in.readParcelable(MDateTime.class.getClassLoader());
        this.Quantity = in.readString();
        this.deliveryTimeString = in.readString();
        this.FkBasketStatusID = in.readString();
    }

    public static final Creator<BasketOrder> CREATOR = new Creator<BasketOrder>() {
        @Override
        public BasketOrder createFromParcel(Parcel source) {
            // Delegates to the private constructor, the only path that reads a Parcel.
            return new BasketOrder(source);
        }

        @Override
        public BasketOrder[] newArray(int size) {
            return new BasketOrder[size];
        }
    };
}
