/*
 * Holds a mutable list of live classifications in a public field.
 */
package com.torvizo.wkcast.live;

import java.util.ArrayList;

public class LiveList {
    public ArrayList<LiveClassify> items;

    public LiveList(ArrayList<LiveClassify> items) {
        this.items = items;
    }
}
