/*
 * Mutable holder pairing a host name with a port number.
 */
package com.beldenia.admsipphone;

public class MyNetAddress{
    public  String host;
    public  int port;
}
