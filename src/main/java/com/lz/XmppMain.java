/*
 * Declares a program entry point whose main method takes arguments and does nothing.
 */
package com.lz;

public class XmppMain {

    public static final void main(String[] args){
    }

}
