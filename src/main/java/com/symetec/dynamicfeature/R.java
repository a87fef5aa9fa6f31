package com.symetec.dynamicfeature;

public final class R {
  private R() {}

  public static final class raw {
    public static final int quick_guide_211210_en = 2113994752;

    public static final int quick_guide_211210_ja = 2113994753;

    public static final int quick_guide_211210_zhcn = 2113994754;

    public static final int quick_guide_211210_zhtw = 2113994755;

    private raw() {}
  }
}
