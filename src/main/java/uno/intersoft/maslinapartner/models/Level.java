package uno.intersoft.maslinapartner.models;

/**
 * A floor of the building; LevelFragment keeps a list of them but reads no member.
 */
public class Level {
}
