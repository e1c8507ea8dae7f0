/*
 * Mutable key/value string pair; both parts start as empty strings, so the getters return ""
 * rather than null before any setter runs.
 */
package uno.intersoft.maslinapartner.models;

public class Param {
    private String Key = "";
    private String Value = "";

    public Param() {}

    public String getKey() { return Key; }
    public void setKey(String key) { this.Key = key; }

    public String getValue() { return Value; }
    public void setValue(String value) { this.Value = value; }
}
