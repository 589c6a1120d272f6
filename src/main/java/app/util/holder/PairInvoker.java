package app.util.holder;

import com.airbnb.lottie.F_2;

public final class PairInvoker {
    public final F_2 owner;
    public final PairHolder pairHolder = new PairHolder();

    public PairInvoker(F_2 f_2) {
        this.owner = f_2;
    }

    /**
     * Overwrites the single shared holder, so only the latest pair is kept.
     */
    public final Object pair(Object obj, Object obj2) {
        PairHolder pairHolder = this.pairHolder;
        pairHolder.first = obj;
        pairHolder.second = obj2;
        return owner;
    }
}
