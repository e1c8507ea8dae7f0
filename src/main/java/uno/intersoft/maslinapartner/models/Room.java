package uno.intersoft.maslinapartner.models;

/**
 * A room as shown in the room list. statusID is "1" to clean, "2" in process, "3" clean, "4" to
 * check.
 */
public class Room {
    private String name;
    private String statusID;
    private String statusName;

    public String getName() {
        return name;
    }

    public String getStatusID() {
        return statusID;
    }

    public String getStatusName() {
        return statusName;
    }
}
