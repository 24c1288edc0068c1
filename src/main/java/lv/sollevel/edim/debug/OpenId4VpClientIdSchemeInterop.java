package lv.sollevel.edim.debug;

import eu.europa.ec.eudi.openid4vp.PreregisteredClient;
import eu.europa.ec.eudi.openid4vp.SupportedClientIdScheme;

import java.util.Map;

/**
 * Builds an OpenId4Vp SupportedClientIdScheme from runtime values.
 */
public final class OpenId4VpClientIdSchemeInterop {

  /**
   * Static entry point only; never instantiated.
   */
  private OpenId4VpClientIdSchemeInterop() {}

  /**
   * Returns RedirectUri when clients is null or empty, otherwise Preregistered(clients).
   * The map is treated as Map&lt;String, PreregisteredClient&gt;.
   */
  public static SupportedClientIdScheme toSupportedClientIdScheme(Map<?, ?> preregisteredClients) {
    if (preregisteredClients == null || preregisteredClients.isEmpty()) {
      return SupportedClientIdScheme.RedirectUri.INSTANCE;
    } else {
      // The cast is unchecked because of erasure, so a map holding other key or value types fails
      // only when its entries are read.
      @SuppressWarnings("unchecked")
      Map<String, PreregisteredClient> typed = (Map<String, PreregisteredClient>) preregisteredClients;
      return new SupportedClientIdScheme.Preregistered(typed);
    }
  }
}
