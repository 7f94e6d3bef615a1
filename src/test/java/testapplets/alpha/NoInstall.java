package testapplets.alpha;

/** A class with no install method, which the config file may not name. */
public class NoInstall {
}
