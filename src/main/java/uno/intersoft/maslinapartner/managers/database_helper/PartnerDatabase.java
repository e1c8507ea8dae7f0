/*
 * Gathers the names of the partner database's tables, views and columns as string constants, with
 * one inner class per table or view, so queries elsewhere refer to those names instead of
 * repeating literals. The classes hold no state and do nothing at run time; each constant is a
 * compile-time string read through its class name, with no instance needed. Foreign-key columns
 * follow the pattern of the target table name plus a double-underscore id suffix, which ties the
 * classes together.
 */
package uno.intersoft.maslinapartner.managers.database_helper;

/**
 * The outer class only groups the inner classes; its empty constructor is never needed to read a
 * constant.
 */
public class PartnerDatabase {
    public PartnerDatabase() {
    }

    /**
     * Module table with fields
     */
    public class Module {
        public Module() {
        }

        /**
         * The stored table name is Modul, not the class name, so UserModule's foreign key is built
         * from it: Modul plus __id gives Modul__id.
         */
        public static final String TABLE_MODULE = "Modul";
        /**
         * Every table and view class repeats _id as its key column name, so code can use any
         * class's ID for the key.
         */
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
    }

    /**
     * UserModule table with fields
     */
    public class UserModule {
        public UserModule() {

        }

        public static final String TABLE_USER_MODULE = "UserModul";
        public static final String ID = "_id";
        /**
         * Follows the foreign-key pattern: the Module table name Modul with the __id suffix.
         */
        public static final String FK_MODULE__ID = "Modul__id";
    }

    /**
     * BasketStatus table with fields
     */
    public class BasketStatus {
        public BasketStatus() {

        }

        /**
         * The constant holds OrderStatus, which is the name queries on this table must use,
         * whatever the class is called.
         */
        public static final String TABLE_ORDER_STATUS = "OrderStatus";
        public static final String ID = "_id";
        public static final String DESCRIPTION = "Description";
    }

    /**
     * Basket table with fields
     */
    public class Basket {
        public Basket() {

        }

        /**
         * Basket's columns, except Num, Room and Code, reappear with the same names in each of the
         * three order views below.
         */
        public static final String TABLE_BASKET = "Basket";
        public static final String ID = "_id";
        public static final String COMPANY_NAME = "CompanyName";
        public static final String PHONE = "Phone";
        public static final String NUM = "Num";
        public static final String ROOM = "Room";
        public static final String NAME = "Name";
        public static final String PRICE = "Price";
        public static final String DATE = "Date";
        public static final String NOTE = "Note";
        public static final String NOTIFY = "Notify";
        public static final String CODE = "Code";
        public static final String FK_BASKET_STATUS__ID = "BasketStatus__id";
    }

    /**
     * Order table with fields
     */
    public class Order {
        public Order() {

        }

        /**
         * The table is stored as BasketOrder rather than Order, so queries must go through this
         * constant; each row refers to its basket through Basket__id.
         */
        public static final String TABLE_ORDER = "BasketOrder";
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
        public static final String LONG_DESCRIPTION = "LongDescription";
        public static final String QUANTITY = "Quantity";
        public static final String PRICE = "Price";
        public static final String DELIVERY_TIME = "DeliveryTime";
        public static final String DELIVERY_PLACE = "DeliveryPlace";
        public static final String FK_BASKET__ID = "Basket__id";
    }

    /**
     * UserOrderChat table with fields
     */
    public class UserOrderChat {
        public UserOrderChat() {

        }

        public static final String TABLE_USER_ORDER_CHAT = "UserOrderChat";
        public static final String ID = "_id";
        public static final String NUM = "Num";
        public static final String MESSAGE = "Message";
        public static final String WHO = "Who";
        public static final String WHO_ID = "WhoID";
        public static final String FK_USER_ORDER__ID = "UserOrder__id";
        public static final String FK_MESSAGE_TYPE__ID = "MessageType__id";
        public static final String TOKEN = "Token";
        public static final String BROADCAST_ID = "BroadcastID";
        public static final String SEEN = "Seen";
    }

    /**
     * ViewNewOrder view with fields
     */
    public class NewOrderView {
        public NewOrderView() {

        }

        /**
         * The three view classes share identical column constants and differ only in the view
         * name, so a query or cursor reader written against one column set works for all three by
         * swapping the view name.
         */
        public static final String VIEW_NEW_ORDER = "ViewNewOrder";
        public static final String ID = "_id";
        public static final String COMPANY_NAME = "CompanyName";
        public static final String PHONE = "Phone";
        public static final String NAME = "Name";
        public static final String DATE = "Date";
        public static final String PRICE = "Price";
        public static final String NOTE = "Note";
        public static final String NOTIFY = "Notify";
        public static final String FK_BASKET_STATUS__ID = "BasketStatus__id";
    }

    /**
     * ViewActiveOrder view with fields
     */
    public class ActiveOrderView {
        public ActiveOrderView() {

        }

        public static final String VIEW_ACTIVE_ORDER = "ViewActiveOrder";
        public static final String ID = "_id";
        public static final String COMPANY_NAME = "CompanyName";
        public static final String PHONE = "Phone";
        public static final String NAME = "Name";
        public static final String DATE = "Date";
        public static final String PRICE = "Price";
        public static final String NOTE = "Note";
        public static final String NOTIFY = "Notify";
        public static final String FK_BASKET_STATUS__ID = "BasketStatus__id";
    }

    /**
     * ViewCompletedOrder view with fields
     */
    public class CompletedOrderView {
        public CompletedOrderView() {

        }

        public static final String VIEW_COMPLETED_ORDER = "ViewCompletedOrder";
        public static final String ID = "_id";
        public static final String COMPANY_NAME = "CompanyName";
        public static final String PHONE = "Phone";
        public static final String NAME = "Name";
        public static final String DATE = "Date";
        public static final String PRICE = "Price";
        public static final String NOTE = "Note";
        public static final String NOTIFY = "Notify";
        public static final String FK_BASKET_STATUS__ID = "BasketStatus__id";
    }

    /**
     * TaskStatus table with fields
     */
    public class TaskStatus {
        public TaskStatus() {

        }

        public static final String TABLE_TASK_STATUS = "TaskStatus";
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
    }

    /**
     * Task table with fields
     */
    public class Task {
        public Task() {

        }

        public static final String TABLE_TASK = "Task";
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
        public static final String HIGH_PRIORITY = "HighPriority";
        public static final String INSERT_DATE = "InsertDate";
        public static final String START_DATE = "StartDate";
        /**
         * The constant is named USER_SENDER_NAME but the stored column is SenderName; only the
         * string value reaches the database.
         */
        public static final String USER_SENDER_NAME = "SenderName";
        /**
         * Task status comes from the TaskStatus table, whose name plus __id gives TaskStatus__id.
         */
        public static final String FK_TASK_STATUS__ID = "TaskStatus__id";

    }

    /**
     * Level table with fields
     */
    public class Level {
        public Level() {

        }

        /**
         * Rooms point here through Level__id, the Level table name with the __id suffix.
         */
        public static final String TABLE_LEVEL = "Level";
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String DESCRIPTION = "Description";
    }

    /**
     * Room table with fields
     */
    public class Room {
        public Room() {

        }

        public static final String TABLE_ROOM = "Room";
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String STATUS_NAME = "RoomStatusName";
        /**
         * The stored spelling is InititalStatus__id; any query or cursor lookup must use this
         * exact string, so read it through the constant.
         */
        public static final String INITIAL_STATUS_ID = "InititalStatus__id";
        public static final String LAST_USER_ID = "LastUserID";
        public static final String FK_LEVEL__ID = "Level__id";
        /**
         * Unlike FK_LEVEL__ID, this constant name has a single underscore before ID, while its
         * value still uses the double-underscore suffix: RoomStatus__id.
         */
        public static final String FK_ROOM_STATUS_ID = "RoomStatus__id";
    }
}
