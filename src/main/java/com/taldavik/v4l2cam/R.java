package com.taldavik.v4l2cam;

public final class R {

  private R() {}
}
