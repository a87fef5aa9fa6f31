package com.symetec.logger;

public final class R {
  private R() {}
}
