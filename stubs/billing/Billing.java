package billing;

/**
 * Stand-in for the outside billing service, which can't be reached here. It charges nothing and
 * answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public class Billing {

    private static boolean paid = false;

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public static boolean charge() {
        return paid;
    }
}
