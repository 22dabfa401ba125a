/*
 * Holds the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.selderio.xue;

public final class Manifest { 
    public final static class permission {
        public final static String JPUSH_MESSAGE = "com.selderio.xue.permission.JPUSH_MESSAGE";
    }
}
