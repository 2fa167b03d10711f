package com.quanenia.champman17;

import com.elritia.phoenix.PhoenixActivity;

/**
 * This is {@link android.app.Activity} which will be used to start ChampMan17 
 * and load its native library into memory.
 */
public class ChampMan17 extends PhoenixActivity
{
    // Load the ChampMan17 library when the class is loaded.
    static {
        // Runs once when the class loads, before any native method is called.
        System.loadLibrary("champman17");
    }
}
