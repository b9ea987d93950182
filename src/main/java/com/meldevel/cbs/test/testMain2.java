/*
 * Runs the same check as testMain; because String.matches anchors both ends, the trailing " aaaa"
 * makes it print false.
 */
package com.meldevel.cbs.test;

class testMain2 {

    public static void main(String[] args) {

        String content = "5M aaaa";

        String smsRegex = "^(5M)";
        System.out.println("Match: " + content.matches(smsRegex));
    }
}
