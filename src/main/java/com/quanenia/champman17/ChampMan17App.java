package com.quanenia.champman17;

import com.elritia.phoenix.PhoenixApplication;

/**
 * This is the {@link android.app.Application} of ChampMan17.
 */
public class ChampMan17App extends PhoenixApplication
{
}
