// Stand-in for the Google Play licensing library (com.google.android.vending.licensing): what a
// policy is given to hide the answers it keeps.
package com.google.android.vending.licensing;

public interface Obfuscator
{
}
