/*
 * Builds NTLM authentication schemes for Apache HttpClient, each backed by a fresh JCIFSEngine;
 * the supplied HttpParams are ignored.
 */
package com.quadaza.mowbly.android.http;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {
  public AuthScheme newInstance(HttpParams params) {
      return new NTLMScheme(new JCIFSEngine());
  }
}
