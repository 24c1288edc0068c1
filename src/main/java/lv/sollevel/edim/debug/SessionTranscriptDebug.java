package lv.sollevel.edim.debug;

/**
 * Hooks for session transcript diagnostics.
 */
public final class SessionTranscriptDebug {

  /**
   * Only static hooks live here; the private constructor keeps callers from creating instances.
   */
  private SessionTranscriptDebug() {}

  /** No-op stub for logging session transcript diagnostics. */
  public static void logTranscript(String clientId, String responseUri, String nonce, byte[] thumb, byte[] transcript) {
  }
  /** No-op stub for logging handover diagnostics. */
  public static void logHandover(String clientId, String responseUri, String nonce, byte[] thumb, byte[] handoverInfo, byte[] handover) {
  }
}
