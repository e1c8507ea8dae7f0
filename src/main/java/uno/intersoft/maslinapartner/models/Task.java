/*
 * Holds one task's seven string fields and moves them between screens through a Parcel.
 * writeToParcel writes the fields in constructor-argument order, and CREATOR rebuilds a Task by
 * passing those strings back to the public constructor, so the two lists must stay aligned.
 */
package uno.intersoft.maslinapartner.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staff task, passed between screens as a Parcelable. statusID runs from "2" (sent) to "7"
 * (finished); highPriority is "true" or "false".
 */
public class Task implements Parcelable {
    private String id;
    private String name;
    private String description;
    private String userSender;
    private String startDate;
    private String statusID;
    private String highPriority;

    public Task(String id, String name, String description, String userSender,
                String startDate, String statusID, String highPriority) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.userSender = userSender;
        this.startDate = startDate;
        this.statusID = statusID;
        this.highPriority = highPriority;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUserSender() {
        return userSender;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStatusID() {
        return statusID;
    }

    /**
     * statusID is the only field that can change after construction; every other field keeps its
     * constructor value.
     */
    public void setStatusID(String statusID) {
        this.statusID = statusID;
    }

    public String getHighPriority() {
        return highPriority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the reading side: inserting or swapping a write shifts
        // every later field, e.g. swapping name and description here would give back a Task with
        // the two exchanged.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.userSender);
        dest.writeString(this.startDate);
        dest.writeString(this.statusID);
        dest.writeString(this.highPriority);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Task(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    /**
     * Android finds this static CREATOR by name to rebuild a Task from a Parcel, and newArray
     * creates the typed array for parcelled Task lists.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
