/*
 * Declares one callback that takes a user name and password for a login attempt.
 */
package uno.intersoft.maslinapartner.interfaces;

public interface PreloadingCallback {
    void tryToLogin(String userName, String password);
}
