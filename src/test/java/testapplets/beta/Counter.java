package testapplets.beta;

public class Counter {
    public static void install(byte[] bArray, short bOffset, byte bLength) {
    }
}
