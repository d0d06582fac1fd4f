package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility class for building a 'mailto' URL.
 * <p/>
 * This will use the GWT URL encode mechanism if called from the client side, but a more
 * comprehensive mechanism on the server side (UTF-8 encoding).
 */
public class MailtoURLBuilder {
  /**
   * Recipients in each list are joined with this separator, e.g. "a;b".
   */
  private static final char ADDRESS_SEPARATOR = ';';

  /**
   * Implementation of a Guava function that uses the GWT URL encode functionality. If called on
   * the server side, it reverts to using a more comprehensive UTF-8 encoder.
   */
  private static final Function<String, String> URL_ENCODE = new Function<String, String>() {
    @Override
    public String apply(String value) {
      // The GWT URL class works only in compiled client code, so JVM callers fall back to the JDK
      // encoder.
      if (GWT.isClient()) {
        return URL.encodePathSegment(value);
      }

      try {
        // Every JVM must support UTF-8, so the catch below is not reached in practice.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
      } catch (UnsupportedEncodingException e) {
        // should never happen
        throw new RuntimeException(e);
      }
    }
  };

  private final List<String> tos;
  private final List<String> ccs = Lists.newArrayList();
  private final List<String> bccs = Lists.newArrayList();
  private String subject;
  private String body;

  /**
   * @param toEmail A valid email address to set as the first 'To' recipient.
   */
  public MailtoURLBuilder(String toEmail) {
    // The singleton list cannot be modified. A null address is accepted here.
    tos = Collections.singletonList(toEmail);
  }

  /**
   * @param toEmails List of email addresses to set as the 'To' recipients.
   */
  public MailtoURLBuilder(List<String> toEmails) {
    // An empty list is rejected, so the URL always has at least one address before any '?'. The
    // list is kept by reference, so later changes by the caller show up in toUrl().
    Preconditions.checkArgument(!toEmails.isEmpty(), "Must supply at least one 'to:' email address");
    tos = toEmails;
  }

  /**
   * @param email Add an email address to the 'cc' list, one of the possible mail headers.
   */
  public void addCC(String email) {
    ccs.add(email);
  }

  /**
   * @param emails A {@link List} of email addresses to add to the 'cc' list, one of the possible
   * mail headers.
   */
  public void addCCs(List<String> emails) {
    ccs.addAll(emails);
  }

  /**
   * @param email Add an email address to the 'bcc' list, one of the possible mail headers.
   */
  public void addBCC(String email) {
    bccs.add(email);
  }

  /**
   * @param emails A {@link List} of email addresses to add to the 'bcc' list, one of the possible
   * mail headers.
   */
  public void addBCCs(List<String> emails) {
    bccs.addAll(emails);
  }

  /**
   * @param subject Set the mail 'subject'
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * @param body Set the mail 'body'
   */
  public void setBody(String body) {
    this.body = body;
  }

  /**
   * Builds the mail header 'mailto' URL, using specific parameters like 'tos', 'ccs', 'bccs',
   * 'subject', and 'body'.
   * <p/>
   * Note that there is a size limit for the actual URL length, which varies by browser.
   *
   * @return Mail header 'mailto' URL, never {@code null}.
   */
  public String toUrl() {
    StringBuilder builder = new StringBuilder("mailto:");

    // add the main recipients to the URL
    builder.append(
        Joiner.on(ADDRESS_SEPARATOR)
            .join(Iterables.transform(tos, URL_ENCODE))
    );

    // A hash map gives no fixed order, so "subject" may come before or after "cc" in the query.
    Map<String, String> params = Maps.newHashMap();

    // rest of the parameters are optional and will be set only if they are non-empty
    if (!ccs.isEmpty()) {
      params.put("cc", Joiner.on(ADDRESS_SEPARATOR).join(Iterables.transform(ccs, URL_ENCODE)));
    }
    if (!bccs.isEmpty()) {
      params.put("bcc", Joiner.on(ADDRESS_SEPARATOR).join(Iterables.transform(bccs, URL_ENCODE)));
    }
    // A null or "" subject or body is left out entirely.
    if (!Strings.isNullOrEmpty(subject)) {
      params.put("subject", URL_ENCODE.apply(subject));
    }
    if (!Strings.isNullOrEmpty(body)) {
      params.put("body", URL_ENCODE.apply(body));
    }

    if (!params.isEmpty()) {
      // The values are already encoded. The joiner only adds the separators, e.g.
      // "?subject=Hi&cc=a;b".
      builder.append('?').append(Joiner.on('&').withKeyValueSeparator("=").join(params));
    }

    return builder.toString();
  }

  /**
   * @see MailtoURLBuilder#toUrl()
   */
  public SafeUri toSafeUri() {
    // Wraps exactly the string returned by toUrl().
    return UriUtils.fromTrustedString(toUrl());
  }
}
