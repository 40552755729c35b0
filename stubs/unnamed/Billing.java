/*
 * Stand-in for the phone operator's billing service that sells the full version. The purchase
 * service is not rebuilt: it always answers unpaid. Only test code sets paid.
 */
package unnamed;

final class Billing {
    static boolean paid;

    static boolean isPaid() {
        return paid;
    }

    /** Asks the user to buy; the stand-in has no shop, so the answer is unpaid. */
    static boolean requestPurchase() {
        return paid;
    }
}
