/*
 * Observable holder for an integer chat count whose observers are told each time setValue runs.
 */
package uno.intersoft.maslinapartner.models;

import java.util.Observable;

public class ChatCount extends Observable {

    private int chatCount;

    public ChatCount() {
    }

    public int getValue() {
        return chatCount;
    }

    public void setValue(int count) {
        chatCount = count;

        // Without setChanged, notifyObservers returns without calling any observer.
        setChanged();
        notifyObservers();
    }
}
