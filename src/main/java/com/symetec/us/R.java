package com.symetec.us;

public final class R {
    private R(){}
}
