package uno.intersoft.maslinapartner.models;

/**
 * A room as shown in the room list. statusID is "1" to clean, "2" in process, "3" clean, "4" to
 * check.
 */
public class Room {
    private String id;
    private String name;
    private String statusID;
    private String statusName;

    public Room(String id, String name, String statusID, String statusName) {
        this.id = id;
        this.name = name;
        this.statusID = statusID;
        this.statusName = statusName;
    }

    public String getID() {
        return id;
    }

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
