/*
 * Each call returns a new mutable set of supported extension identifiers, containing only "uvi".
 */
package com.garletra.fido2.client.logical;

import java.util.HashSet;
import java.util.Set;

public class Fido2Extensions {
    public static Set<String> all() {
        Set<String> set = new HashSet<>();
        set.add("uvi");
        return set;
    }
}
