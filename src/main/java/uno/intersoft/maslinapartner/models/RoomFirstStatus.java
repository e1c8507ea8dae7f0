/*
 * Pairs a room identifier with its first status identifier, both kept as strings and changeable
 * through setters.
 */
package uno.intersoft.maslinapartner.models;

public class RoomFirstStatus {

    private String ID;
    private String firstStatusID;
    public RoomFirstStatus(String id, String FkRoomStatus) {
        this.ID = id;
        // The constructor argument named FkRoomStatus is what becomes firstStatusID.
        this.firstStatusID = FkRoomStatus;
    }

    public void setID(String ID) { this.ID = ID; }
    public  String getID() { return ID; }
    public void setFirstStatusID(String firstStatusID) { this.firstStatusID = firstStatusID; }
    public String getFirstStatusID() { return firstStatusID; }
}
