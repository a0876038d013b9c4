package com.cyrazo.care;

final class BuildConfig {
  static final boolean QA = false;
}
