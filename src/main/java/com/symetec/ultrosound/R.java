package com.symetec.ultrosound;

public final class R {
    private R(){}
}
