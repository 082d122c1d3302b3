// Stands in for Objectivity/DB (in memory, see README): an autonomous partition of the federation.
package com.objy.db.app;

public class ooAPObj {
    private final String name;
    private final long number;

    ooAPObj(String name, long number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public long getNumber() {
        return number;
    }
}
