/*
 * Consumer that appends each key it receives, then that key's value from the map, onto the shared
 * builder through Utils.appendParam. Items that are not Strings throw ClassCastException.
 */
package com.galderix.dyxhh.utils;

import java.util.Map;
import java.util.function.Consumer;

public final class SortedParamsConsumer implements Consumer {
    public final StringBuilder builder;
    public final Map params;

    public SortedParamsConsumer(Map map, StringBuilder sb) {
        this.builder = sb;
        this.params = map;
    }

    @Override
    public final void accept(Object obj) {
        Utils.appendParam(this.builder, this.params, (String) obj);
    }
}
