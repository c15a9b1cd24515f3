/*
 * Holds four public int constants with fixed values; the class has no methods, fields of other
 * kinds, or state.
 */
package com.revenuecat.purchases.ui.revenuecatui.customercenter.RPt.oixkkczohiotcoohhheghfh;

public final class ayjpwaslwwvqwlssvqlypysuvwwyu {
    public static final int CFGDJXPYDW = 2011376998;
    public static final int ENYEFMEZUA = 1552564258;
    public static final int KQBGORVGOX = -577768596;
    public static final int OPUSFSAQBA = -1409850871;
}
