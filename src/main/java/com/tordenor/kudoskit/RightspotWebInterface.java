/*
 * Receives one command string from page script and forwards it to a single listener as a name and
 * an argument. The string is split at its first space, and the argument has its leading whitespace
 * removed.
 */
package com.tordenor.kudoskit;

import android.webkit.JavascriptInterface;

class RightspotWebInterface {

    public interface OnCommandListener {
        public void onCommand(String name, String arg);
    }

    private OnCommandListener mOnCommandListener = null;


    /**
     * With no listener the command is dropped; "sound  a.mp3" gives name "sound" and argument
     * "a.mp3", and "close" gives an empty argument.
     */
    @JavascriptInterface
    public void runCommand(final String command) {
        if (this.mOnCommandListener == null) {
            return;
        }

        final int index = command.indexOf(' ');
        String name;
        String arg;
        if (index == -1) {
            name = command;
            arg = "";
        } else {
            name = command.substring(0, index);
            arg = ltrim(command.substring(index + 1));
        }

        this.mOnCommandListener.onCommand(name, arg);
    }


    public void setOnCommandListener(final OnCommandListener listener) {
        this.mOnCommandListener = listener;
    }

    /**
     * Removes only leading whitespace; an all-whitespace string becomes empty.
     */
    private static String ltrim(final String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

}
