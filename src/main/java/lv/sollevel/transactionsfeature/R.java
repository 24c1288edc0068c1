package lv.sollevel.transactionsfeature;

public final class R {
  private R() {
  }
}
