package lv.sollevel.presentationfeature;

public final class R {
  private R() {}
}
