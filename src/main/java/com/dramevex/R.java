package com.dramevex;

public final class R {
  private R() {
  }
}
