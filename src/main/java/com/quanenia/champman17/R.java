package com.quanenia.champman17;

public final class R
{
    // Deliberately empty.
}
