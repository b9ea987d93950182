/*
 * Prints whether the sample matches "^(5M)"; String.matches needs the whole string to match, so it
 * prints false.
 */
package com.meldevel.cbs.test;

class testMain {

    public static void main(String[] args) {

        String content = "5M aaaa";

        String smsRegex = "^(5M)";

        System.out.println("Match: " + content.matches(smsRegex));

    }
}
