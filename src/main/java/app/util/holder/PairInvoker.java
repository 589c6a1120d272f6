/*
 * Writes the two values into this object's single PairHolder, overwriting the previous pair, and
 * returns the owner given at construction.
 */
package app.util.holder;

import com.airbnb.lottie.F_2;

public final class PairInvoker {
    public final F_2 owner;
    public final PairHolder pairHolder = new PairHolder();

    public PairInvoker(F_2 owner) {
        this.owner = owner;
    }

    public final Object pair(Object first, Object second) {
        pairHolder.first = first;
        pairHolder.second = second;
        return owner;
    }
}
