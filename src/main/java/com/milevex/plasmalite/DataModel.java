/*
 * Holds one public name string, set by the constructor.
 */
package com.milevex.plasmalite;

public class DataModel {
    public String name;
    public DataModel(String name) {
        this.name=name;
    }
}
