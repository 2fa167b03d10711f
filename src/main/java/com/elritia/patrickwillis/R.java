package com.elritia.patrickwillis;

public final class R
{

}
