package testapplets.alpha;

public class Echo {
    public static void install(byte[] bArray, short bOffset, byte bLength) {
    }
}
