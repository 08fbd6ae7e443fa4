package state;

/**
 * App-wide flags shared by the activities and fragments through instance, which the first user
 * creates.
 */
public final class AppState {

    public static AppState instance;

    /** True once the actor logos of the event list have been fetched. */
    public boolean loaded;
    public boolean splashScreenEnabled;
}
