/*
 * Holds the custom permission string for cloud-to-device messages to this app.
 */
package uno.intersoft.maslinapartner;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "uno.intersoft.maslinapartner.permission.C2D_MESSAGE";
    }
}
