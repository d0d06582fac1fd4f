/*
 * Sortable column showing each participant's signature status as styled text. getValue yields null
 * for roles not required to sign, and the cell turns null into "--" with the not-required style.
 * Any other status gets its display name and a style chosen by a visitor over unsigned, declined
 * and signed.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.Column;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

/*package*/ class SignatureStatusColumn extends Column<IReviewParticipant, SignatureStatus> {
  public SignatureStatusColumn(final Style style, final Templates templates) {
    super(createCell(style, templates));

    setSortable(true);
  }

  @Override
  public SignatureStatus getValue(final IReviewParticipant participant) {
    // Only roles required to sign report a status. Every other role maps to null, which the cell
    // treats as not required.
    if (participant.getRole().isRequiredToSign()) {
      return participant.getSignatureStatus();
    }

    return null;
  }

  static Cell<SignatureStatus> createCell(final Style style, final Templates templates) {
    return new AbstractCell<SignatureStatus>() {
      @Override
      public void render(final Context context, final SignatureStatus signatureStatus, final SafeHtmlBuilder sb) {
        final String textStyle;
        if (signatureStatus == null) {
          textStyle = style.signatureNotRequired();
        } else {
          // The visitor lets each status pick its own style class; for example, a declined status
          // returns signatureDeclined().
          textStyle = signatureStatus.accept(new SignatureStatus.ISignatureStatusVisitor<String>() {
            public String visitUnsigned() {
              return style.signatureUnsigned();
            }

            public String visitDeclined() {
              return style.signatureDeclined();
            }

            public String visitSigned() {
              return style.signatureSigned();
            }
          });
        }

        final String text = signatureStatus == null ? NOT_REQUIRED_TO_SIGN : signatureStatus.getDisplayName();
        sb.append(templates.styledText(textStyle, text));
      }
    };
  }

  private static final String NOT_REQUIRED_TO_SIGN = "--";

  /**
   * These are plain interfaces, not CssResource or SafeHtmlTemplates, so whatever implements them
   * supplies the class names and the markup.
   */
  interface Style {
    String signatureSigned();

    String signatureDeclined();

    String signatureUnsigned();

    String signatureNotRequired();
  }

  interface Templates {
    public SafeHtml styledText(final String styleName, final String text);
  }
}
